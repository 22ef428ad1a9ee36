/*
 * Collects archive-creation settings from three pager pages and returns them to the caller in a
 * result intent. On OK, getArchivingOptions reads every control into the shared ArchivingOptions
 * object, the values are copied into extras, the volume size is stored, and the password data is
 * dropped and zero-filled. A password char array and its code survive activity recreation through
 * the saved-instance bundle. The profiles popup can save the current settings, open screens that
 * create or organize profiles, or load a stored profile into all three pages; child activities
 * handle browsing for the archive name and help.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Arrays;

public class GetArcNameActivity extends AppCompatActivity
{
    // The adapter that provides fragments for each of the sections.
    SectionsPagerAdapter mSectionsPagerAdapter;

    // The {@link ViewPager} that will host the section contents.
    ViewPager mViewPager;
    /**
     * Shared by every flow: filled from the default profile in onCreate, refilled from the
     * controls before each OK or profile save, overwritten by a loaded profile, and read by
     * setControlState.
     */
    ArchivingOptions opt=new ArchivingOptions();
    char pswResult[]; // Result from ask password activity. Must be cleaned after use. Do not declare as String,
      // because there is no way to clean text in String.
    String pswCode; // Operation code returned by ask password activity.
    /**
     * Starts at the general page topic; setHelpTopic changes it and btnhelp_clicked passes it to
     * Help.
     */
    private String helpTopic ="arcopt_general.html";

    // Archiving options shown on the pages and kept in profiles.
    public static class ArchivingOptions
    {
      // Dictionary sizes offered: minDictMB doubled up to maxDictMB.
      public static class DictRange
      {
        /**
         * Spinner position n maps to minDictMB shifted left by n, so with minDictMB 1 position 5
         * means 32 MB.
         */
        int minDictMB=1,maxDictMB=1024,defaultDictSizeMB=32;
      }
      DictRange dictRange=new DictRange();
      String arcName,pswCode,arcNameMask;
      int arcFormat,compMethod,dictSize,recoverySize,recVolNum;
      boolean rar4,delFiles,solid,volPause,testArchived,separateArc,blake2,showTime,genArcName;
      long volSize;
      char pswResult[];

      // Drops the password. The array is the one put into the result intent, so it is not
      // zero-filled here; the activity's own pswResult is.
      void Clean()
      {
        pswResult=null;
        pswCode=null;
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        SystemF.setTheme(this,2);
        super.onCreate(savedInstanceState);
        // Only a recreated activity has a bundle; on a first start both password fields stay null.
        if (savedInstanceState!=null)
        {
            pswResult=savedInstanceState.getCharArray("respsw");
            pswCode=savedInstanceState.getString("resstr");
        }

        // Defaults go into opt before the pages are built, so the pages can show profile values.
        ProfilesAdd.loadDefaultProfile(opt);

        setContentView(R.layout.activity_get_arcname);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter=new SectionsPagerAdapter(this,getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager=(ViewPager) findViewById(R.id.container);
        // Keeps all three pages alive, so findViewById in getArchivingOptions can reach controls
        // on pages that are not on screen; if a page's views were destroyed, the casts there would
        // get null.
        mViewPager.setOffscreenPageLimit(10); // Enough for our number of screens.
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Same keys that onCreate reads back, so the password outlives a configuration change.
        outState.putCharArray("respsw",pswResult);
        outState.putString("resstr",pswCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        int id=item.getItemId();
        // The Up arrow behaves like Cancel, which also wipes the password.
        if (id==android.R.id.home)
        {
            doCancel();
            result=true;
        }
        else
        result=super.onOptionsItemSelected(item);
        return result;
    }

    public void btnbrowse_clicked(View view)
    {
      Intent intent=new Intent(GetArcNameActivity.this,Browse.class);
      intent.putExtra("browseflonly",false);
      intent.putExtra("browsetitle",R.string.choose_arcname);
      String src=((EditText)findViewById(R.id.edt_arcname)).getText().toString();
      src=PathF.removeNameFromPath(src);
      // With no folder left after the name is stripped, browsing starts at the root.
      if (src.isEmpty())
        src="/";
      intent.putExtra("browsesrc",src);
      intent.putExtra("browseflt",new String[]{".rar",".zip"});
      // Request code 3 is handled in onActivityResult, which puts the chosen path into the name
      // field.
      startActivityForResult(intent,3);
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
      /**
       * Kept only to resolve page titles from string resources.
       */
      final GetArcNameActivity activity;

      public SectionsPagerAdapter(GetArcNameActivity activity, FragmentManager fm)
        {
          super(fm);
      this.activity=activity;
        }

        @Override
        public Fragment getItem(int position)
        {
      Fragment fragment;
            // getItem is called to instantiate the fragment for the given page.
            switch (position)
            {
                case 0:
                    fragment=new GetArcGeneralFragment();
                    break;
                case 1:
                    fragment=new GetArcAdvancedFragment();
                    break;
                case 2:
                    fragment=new GetArcOptionsFragment();
                    break;
                default:
                    // getCount reports 3, so the pager only asks for positions 0 to 2.
                    fragment=null;
                    break;
            }            
            return fragment;
        }

        @Override
        public int getCount()
        {
            return 3; // Show 3 total pages.
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String title=null;
            switch (position)
            {
                case 0:
                    title=activity.getString(R.string.titleGeneral);
                    break;
                case 1:
                    title=activity.getString(R.string.titleAdvanced);
                    break;
                case 2:
                    title=activity.getString(R.string.titlePackingOptions);
                    break;
            }
            return title;
        }
    }

    public void getArchivingOptions(ArchivingOptions opt)
    {
      opt.arcName=((EditText)findViewById(R.id.edt_arcname)).getText().toString();
      RadioButton radNoFormat=(RadioButton)findViewById(R.id.rad_no_format);
      RadioButton radRar4=(RadioButton)findViewById(R.id.rad_rar4);
      // Format 0 is chosen when the no-format or RAR4 radio is checked, otherwise 1; for example,
      // RAR4 checked gives arcFormat 0 with rar4 true.
      opt.arcFormat=radNoFormat.isChecked()||radRar4.isChecked() ? 0 : 1;
      opt.rar4=radRar4.isChecked();
      opt.delFiles=((CheckBox)findViewById(R.id.chb_delfiles)).isChecked();
      opt.solid=((CheckBox)findViewById(R.id.chb_solid)).isChecked();
      // The copy is the array that ends up in the result intent, so zero-filling the activity's
      // own pswResult afterwards leaves the copy intact.
      if(pswResult!=null)
        opt.pswResult= Arrays.copyOf(pswResult,pswResult.length);
      else
        opt.pswResult=null;
      opt.pswCode=pswCode;
      opt.compMethod=((Spinner)findViewById(R.id.spn_complevel)).getSelectedItemPosition();
      int sel=((Spinner)findViewById(R.id.spn_dictsize)).getSelectedItemPosition();
      // Position -1 means nothing is selected, so the 32 MB default is used; position 3 gives 1<<3
      // = 8 MB, which is 8388608 bytes.
      if (sel==-1)
        opt.dictSize=opt.dictRange.defaultDictSizeMB*1024*1024;
      else
        opt.dictSize=(opt.dictRange.minDictMB<<sel)*1024*1024;
      // An empty or non-numeric field, such as "abc", makes parseInt throw, and the catch leaves
      // this 0.
      opt.recoverySize=0;
      String recsize=((EditText)findViewById(R.id.edt_recovery_size)).getText().toString();
      try
      {
        opt.recoverySize=Integer.parseInt(recsize);
      }
      catch(NumberFormatException e){}
      // The size comes from the number field together with its unit spinner.
      opt.volSize=VolumeSize.getVolSize((EditText)findViewById(R.id.edt_volsize),(Spinner)findViewById(R.id.spn_volunit));
      opt.volPause=((CheckBox)findViewById(R.id.chb_vol_pause)).isChecked();
      String str=((EditText)findViewById(R.id.edt_recvolnum)).getText().toString();
      // Same fallback as the recovery size: text that does not parse gives 0 recovery volumes.
      opt.recVolNum=0;
      try
      {
        opt.recVolNum=Integer.parseInt(str);
      }
      catch(NumberFormatException e){}
      opt.testArchived=((CheckBox)findViewById(R.id.chb_testarc)).isChecked();
      opt.separateArc=((CheckBox)findViewById(R.id.chb_separate_arc)).isChecked();
      opt.blake2=((CheckBox)findViewById(R.id.chb_blake2)).isChecked();
      opt.showTime=((CheckBox)findViewById(R.id.chb_showtime)).isChecked();
      opt.genArcName=((CheckBox)findViewById(R.id.chb_gen_archive_name)).isChecked();
      opt.arcNameMask=((EditText)findViewById(R.id.edt_arcname_mask)).getText().toString();
    }

    /**
     * Uses opt, not the radio buttons, so it reflects the options last read or loaded.
     */
    public void setControlState()
    {
      View topView=findViewById(android.R.id.content);
      // Format 0, RAR, enables these controls.
      boolean rarFormat=opt.arcFormat==0;
      GetArcGeneralFragment.setControlState(topView,rarFormat);
      GetArcAdvancedFragment.setControlState(topView,rarFormat);
      GetArcOptionsFragment.setControlState(topView,rarFormat,opt.rar4);
    }
    
    public void btnok_clicked(View view)
    {
      Intent intent=new Intent();
      // Reads the controls first so that every extra below is current.
      getArchivingOptions(opt);
      intent.putExtra("arcname",opt.arcName);
      intent.putExtra("arcfmt",opt.arcFormat);
      intent.putExtra("rar4",opt.rar4);
      intent.putExtra("delfiles",opt.delFiles);
      intent.putExtra("solid",opt.solid);
      intent.putExtra("respsw",opt.pswResult);
      intent.putExtra("resstr",opt.pswCode);
      intent.putExtra("compmethod",opt.compMethod);
      intent.putExtra("dictsize",opt.dictSize);
      intent.putExtra("rrsize",opt.recoverySize);
      intent.putExtra("volsize",opt.volSize);
      intent.putExtra("volpause",opt.volPause);
      intent.putExtra("recvolnum",opt.recVolNum);
      intent.putExtra("testarchived",opt.testArchived);
      intent.putExtra("separc",opt.separateArc);
      intent.putExtra("useblake2",opt.blake2);
      intent.putExtra("showtime",opt.showTime);
      intent.putExtra("genaname",opt.genArcName);
      intent.putExtra("anamemask",opt.arcNameMask);
      // Keeps the chosen volume size for the next time it is asked for.
      VolumeSize.saveVolSize(opt.volSize);
      setResult(RESULT_OK,intent);
      finish();
      // finish only schedules closing, so this cleanup still runs; Clean nulls the references and
      // the fill erases the activity's own password characters.
      opt.Clean();
      if (pswResult!=null) // To remove the password.
        Arrays.fill(pswResult,'\0');
    }

    void setHelpTopic(String topic)
    {
      helpTopic=topic;
    }
    
    public void btnhelp_clicked(View view)
    {
      Intent intent=new Intent(GetArcNameActivity.this,Help.class);
      intent.putExtra("helptopic",helpTopic);
      startActivity(intent);
    }

  public void btnprofiles_clicked(View view)
  {
    Button btnProfiles=(Button)findViewById(R.id.btn_profiles);
    // The menu is anchored to the profiles button; fixed items come from XML and stored profiles
    // are appended after them.
    PopupMenu pm=new PopupMenu(this,btnProfiles);
    MenuInflater inflater=pm.getMenuInflater();
    inflater.inflate(R.menu.arc_profiles,pm.getMenu());
    ProfilesAdd.FillProfileMenu(pm.getMenu());
    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        int id=item.getItemId();
        if (id==R.id.add2profile)
        {
          getArchivingOptions(opt);
          // Saves the current controls under the "last" profile name with the flag set, the same
          // argument that the new-profile result fills from "profdef", then drops the password
          // copy from opt.
          ProfilesAdd.saveProfile(StrF.st(R.string.prof_last),true,opt);
          opt.Clean();
        }
        if (id==R.id.new_profile)
        {
          Intent intent=new Intent(GetArcNameActivity.this,ProfilesAdd.class);
          // Request code 13 returns a profile name and flag that onActivityResult uses to save the
          // current settings.
          startActivityForResult(intent,13);
        }
        if (id==R.id.organize_profiles)
        {
          Intent intent=new Intent(GetArcNameActivity.this,ProfilesOrganize.class);
          startActivity(intent);
        }
        // Ids in this range are taken as stored profiles; the profile is loaded into opt and then
        // pushed into each of the three pages.
        if (id>=0 && id<=1000) // Menu items of stored profiles.
        {
          ProfilesAdd.LoadProfileById(id,opt);
          View topView=findViewById(android.R.id.content);
          GetArcGeneralFragment.setFromProfile(topView,opt);
          GetArcAdvancedFragment.setFromProfile(topView,opt);
          GetArcOptionsFragment.setFromProfile(topView,opt);
        }
        // Every click is reported as handled.
        return true;
      }
    });
    pm.show();
  }

  private void doCancel()
  {
    // Drops and zero-fills the password before returning the canceled result, so none of it
    // outlives the screen.
    opt.Clean();
    if (pswResult!=null) // To remove the password.
      Arrays.fill(pswResult,'\0');
    setResult(RESULT_CANCELED);
    finish();
  }

  public void btncancel_clicked(View view)
  {
    doCancel();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode)
    {
      // Browse result: on success the returned path replaces the archive name.
      case 3:
        if (resultCode==RESULT_OK)
          ((EditText)findViewById(R.id.edt_arcname)).setText(data.getStringExtra("browseres"));
        break;
      case 13:  // New profile.
        if (resultCode==RESULT_OK)
        {
          // A missing default flag counts as false; the current controls are read and saved under
          // the new name, then the password copy in opt is dropped.
          String name=data.getStringExtra("profname");
          boolean setdef=data.getBooleanExtra("profdef",false);
          getArchivingOptions(opt);
          ProfilesAdd.saveProfile(name,setdef,opt);
          opt.Clean();
        }
        break;
    }
  }
}
