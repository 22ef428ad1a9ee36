package com.ralnevex.rar;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class AboutRAR extends AppCompatActivity
{
  /**
   * Click counter for the shake effect; it starts at 0 for each new activity instance.
   */
  int clickCount;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.aboutrar);
    TextView lvers=(TextView)findViewById(R.id.aboutrarversion);
    String vers=StrF.st(R.string.app_version_full);
    try
    {
      PackageManager pkgman=getPackageManager();
      PackageInfo pkginfo=pkgman.getPackageInfo(getPackageName(),0);
      // If the package lookup fails, the catch leaves vers as the bare resource text with no
      // version appended.
      vers=vers+" "+pkginfo.versionName;
    }
    catch(PackageManager.NameNotFoundException e) {}
    vers=vers.replace("beta",StrF.st(R.string.app_beta));
    // For example, a versionName such as 5.90.build2 becomes 5.90, the localized build word and 2,
    // separated by spaces.
    vers=vers.replace(".build"," "+StrF.st(R.string.app_build)+" ");
    lvers.setText(vers);
    TextView lcopyright=(TextView)findViewById(R.id.aboutcopyright);
    int currYear=RarJni.libGetBuildYear();
    // The about_copyr format string receives two integers, the fixed first year 2014 and the build
    // year from the native call.
    lcopyright.setText(String.format(StrF.st(R.string.about_copyr),2014,currYear));

    TextView lothercopyrights=(TextView)findViewById(R.id.aboutothercopyrights);
    String addCopyrights=StrF.st(R.string.about_copyr_add);
    // The extra line is hidden when it is empty or still holds the "your_name" placeholder text.
    if (addCopyrights.contains("your_name") || addCopyrights.isEmpty())
      lothercopyrights.setVisibility(View.GONE);
    else
      lothercopyrights.setText(addCopyrights);

    findViewById(R.id.aboutrarss).setOnClickListener(
      new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Animation anim=AnimationUtils.loadAnimation(
            AboutRAR.this,R.anim.shake);
          View toShake;
          // The post-increment means the first click tests 0, so clicks 3, 6, 9 and so on hit the
          // branch below.
          if (clickCount++%3==2)
          {
            // Every third click shakes the whole content view.
            toShake=findViewById(android.R.id.content);
          }
          else
          {
            toShake=v;
          }
          toShake.startAnimation(anim);
        }
      }
    );
  }

  public void btnok_clicked(View v)
  {
    Intent result=new Intent();
    setResult(RESULT_OK,result);
    finish();
  }

}
