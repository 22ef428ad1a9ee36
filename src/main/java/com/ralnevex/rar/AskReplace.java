/*
 * Asks what to do when an output file already exists. It shows the size and date of the existing
 * file on disk next to the incoming file's "fsize" and "fmtime" extras. Each button ends the
 * dialog with one of the code strings in "resstr". When "fnoren" is true the rename choices are
 * disabled. Editing the name and pressing replace turns the answer into a rename.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class AskReplace extends AppCompatActivity
{
  /**
   * Codes starting with "A" apply the choice to all later conflicts. RENAME is followed directly
   * by the new name.
   */
  public static final String
    REPLACE="Y",
    SKIP="N",
    CANCEL="C",
    REPLACE_ALL="AY",
    SKIP_ALL="AN",
    RENAME="R",
    RENAME_AUTO="AR";
    
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.askreplace);
    Intent intent=getIntent();
    String fname=intent.getStringExtra("fname");
    boolean allowRename=!intent.getBooleanExtra("fnoren",false);
    if (!allowRename)
    {
      TextView ltxt1=(TextView)findViewById(R.id.askreplace_rename);
      TextView ltxt2=(TextView)findViewById(R.id.askreplace_renameauto);
      ltxt1.setEnabled(false);
      ltxt2.setEnabled(false);
    }
    TextView ltxt=(TextView)findViewById(R.id.askreplace_file1);
    ltxt.append(fname);
    EditText edit=(EditText)findViewById(R.id.askreplace_file1_rename_edit);
    edit.append(fname);
    // Display the size and date of the existing file.
    File exFile=new File(fname);
    // Stays empty when no file exists at that path, so the first detail line is blank.
    String detailText="";
    if (exFile.exists())
    {
      long exsize=exFile.length();
      String exsizeText=String.valueOf(exsize)+" "+StrF.st(R.string.askreplace_file_size_bytes);
      Date exdate=new Date(exFile.lastModified());
      DateFormat fmt=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
      String extimeText=fmt.format(exdate);
      detailText=exsizeText+", "+StrF.st(R.string.askreplace_file_date)+" "+extimeText;
    }
    TextView d1=(TextView)findViewById(R.id.askreplace_file_detailed1);
    d1.setText(detailText);

    // Display the size and date of the new file.
    long fsize=intent.getLongExtra("fsize",0);
    String detailText2="";
    // A size at or above this constant leaves the size text empty.
    if (fsize<0xfffffffffffffffL)
      detailText2=String.valueOf(fsize)+" "+StrF.st(R.string.askreplace_file_size_bytes);
    long fmtime=intent.getLongExtra("fmtime",0);
    // fmtime is in seconds, hence the multiply by 1000. A value of 0 means no time is shown.
    if (fmtime!=0)
    {
      Date newtime=new Date(fmtime*1000L);
      DateFormat fmt=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
      String newtimeText=fmt.format(newtime);
      detailText2=detailText2+", "+StrF.st(R.string.askreplace_file_date)+" "+newtimeText;
    }
    TextView d2=(TextView)findViewById(R.id.askreplace_file_detailed2);
    d2.setText(detailText2);
  }

  /**
   * Every choice, cancel included, returns RESULT_OK, so the caller must tell the choices apart by
   * the code string.
   */
  private void done(String resstr)
  {
    Intent result=new Intent();
    result.putExtra("resstr",resstr);
    setResult(RESULT_OK,result);
    finish();
  }

  public void btnskip_clicked(View v)
  {
    done(SKIP);
  }

  public void btnreplace_clicked(View v)
  {
    String fname;
    EditText lname=(EditText)findViewById(R.id.askreplace_file1_rename_edit);
    fname=lname.getText().toString();
    Intent intent=getIntent();
    String fileName=intent.getStringExtra("fname");
    // Example: fname /a/x.txt edited to /a/y.txt gives "R/a/y.txt", while an unchanged name gives
    // "Y".
    String strreq=fname.equals(fileName) ? REPLACE:RENAME+fname;
    done(strreq);
  }

  public void btnskipall_clicked(View v)
  {
    done(SKIP_ALL);
  }

  public void btnreplaceall_clicked(View v)
  {
    done(REPLACE_ALL);
  }

  public void btnrename_clicked(View v)
  {
    String fname;
    EditText lname=(EditText)findViewById(R.id.askreplace_file1_rename_edit);
    fname=lname.getText().toString();
    Intent intent=getIntent();
    String fileName=intent.getStringExtra("fname");
    // A rename to the same name is refused with a toast, and the dialog stays open.
    if (fname.equals(fileName))
    {
      Toast.makeText(this,R.string.util_name_rename_edit_error,Toast.LENGTH_SHORT).
        show();
    }
    else  
      done(RENAME+fname);
  }

  public void btnrenameauto_clicked(View v)
  {
    done(RENAME_AUTO);
  }

  public void btncancel_clicked(View v)
  {
    done(CANCEL);
  }

  public void btnhelp_clicked(View v)
  {
    // Help opens on top of the dialog without finishing it, so no answer is returned yet.
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","ask_replace.html");
    startActivity(intent);
  }
}
