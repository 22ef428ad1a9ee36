package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks the password for the archive "arcname" or its file "fname" ("pswtype" is a
 * Def.UIPASSWORD_TYPE ordinal). Answers "respsw", "resstr" "Y" or "C", and "resrempsw"
 * (0, or PasswordCache.REMEMBER_SESSION when it is to be used for all archives). The remember
 * box is offered for extraction ("cmdoptype" 2) only.
 */
public class GetPassword extends AppCompatActivity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.getpassword);
    setTitle(R.string.psw_title);

    Intent intent=getIntent();
    Def.UIPASSWORD_TYPE type=Def.UIPASSWORD_TYPE.values()[intent.getIntExtra("pswtype",0)];
    String arcName=intent.getStringExtra("arcname");
    String fileName=intent.getStringExtra("fname");
    String name=type==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE && fileName!=null && !fileName.isEmpty() ? fileName:arcName;
    TextView prompt=(TextView)findViewById(R.id.psw_prompt);
    if (type==Def.UIPASSWORD_TYPE.UIPASSWORD_GLOBAL || name==null || name.isEmpty())
      prompt.setText(R.string.psw_enter);
    else
      prompt.setText(String.format(StrF.st(R.string.psw_enter_for),PathF.pointToName(name)));
    if (intent.getIntExtra("cmdoptype",0)!=2)
      findViewById(R.id.psw_remember).setVisibility(View.GONE);
  }


  private void done(int resultCode,Intent result)
  {
    setResult(resultCode,result);
    finish();
  }


  public void btnok_clicked(View v)
  {
    Editable text=((EditText)findViewById(R.id.psw_edit)).getText();
    char[] psw=new char[text.length()];
    text.getChars(0,psw.length,psw,0);
    text.clear();
    Intent result=new Intent();
    result.putExtra("respsw",psw);
    result.putExtra("resstr","Y");
    result.putExtra("resrempsw",((CheckBox)findViewById(R.id.psw_remember)).isChecked() ? PasswordCache.REMEMBER_SESSION:0);
    done(RESULT_OK,result);
  }


  public void btncancel_clicked(View v)
  {
    Intent result=new Intent();
    result.putExtra("resstr","C");
    done(RESULT_CANCELED,result);
  }
}
