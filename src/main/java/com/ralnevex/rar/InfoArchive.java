/*
 * Shows an archive's properties as label and value rows in a table, then the archive comment when
 * the archive has one. The properties arrive as a serialized ArcInfo through showInfo. The comment
 * text is requested once from BackgroundCommand and arrives in onActivityResult. It is kept in the
 * saved state so that a recreated screen shows it again without a new request.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.Serializable;
import java.text.NumberFormat;

public class InfoArchive extends AppCompatActivity
{
  // Archive properties gathered while listing; kept by the file list.
  public static class ArcInfo implements Serializable
  {
    int dirCount;
    int fileCount;
    long unpSize;
    long packSize;
    boolean encrypted;
    int dictSize;
    int arcFormat;
    boolean rar4;
    String format;
    String algoName;
    boolean solid;
    boolean volume;
    /**
     * Zero-based here, since the volume row shows it plus one: 0 displays as volume 1.
     */
    int volumeNumber;
    long sfxSize;
    long recoverySize;
    boolean encHeaders;
    /**
     * Only a flag; the text itself is fetched through BackgroundCommand in onCreate.
     */
    boolean comment;
    String hostOS;
    int unpVer;
  }

  // Unknown total size, as BackgroundFragment.taskList stores it.
  private static final long UNKNOWN_SIZE=9223372034707292159L;

  /**
   * The fetched comment, null while none is known; saved in onSaveInstanceState.
   */
  private String comment;


  public static void showInfo(Activity activity,String arcName,ArcInfo arcInfo)
  {
    Intent intent=new Intent(activity,InfoArchive.class);
    intent.putExtra("arcname",arcName);
    // ArcInfo is Serializable, so it can travel as an intent extra.
    intent.putExtra("arcinfo",arcInfo);
    activity.startActivity(intent);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.arcinfo);

    String arcName=getIntent().getStringExtra("arcname");
    ArcInfo info=(ArcInfo)getIntent().getSerializableExtra("arcinfo");
    setTitle(PathF.pointToName(arcName));

    NumberFormat fmt=NumberFormat.getIntegerInstance();
    String yes=StrF.st(R.string.ia_yes),no=StrF.st(R.string.ia_no);
    // An unknown total also makes the ratio row show "?", which keeps it from being divided by a
    // meaningless size.
    boolean sizeKnown=info.unpSize!=UNKNOWN_SIZE;
    addRow(R.string.ia_format,info.format);
    addRow(R.string.ia_method,info.algoName);
    addRow(R.string.ia_files,fmt.format(info.fileCount));
    addRow(R.string.ia_folders,fmt.format(info.dirCount));
    addRow(R.string.ia_size,sizeKnown ? fmt.format(info.unpSize) : "?");
    addRow(R.string.ia_packed,fmt.format(info.packSize));
    // Packed size as a percent of the unpacked one, e.g. 250 of 1000 gives 25%.
    addRow(R.string.ia_ratio,sizeKnown && info.unpSize>0 ? info.packSize*100/info.unpSize+"%" : "?");
    addRow(R.string.ia_solid,info.solid ? yes:no);
    addRow(R.string.ia_volume,info.volume ? String.format(StrF.st(R.string.ia_volume_number),info.volumeNumber+1) : no);
    // Encrypted headers take precedence over the plain encrypted flag, so such an archive shows
    // the headers text rather than yes.
    addRow(R.string.ia_encrypted,info.encHeaders ? StrF.st(R.string.ia_enc_headers) : info.encrypted ? yes:no);
    addRow(R.string.ia_recovery,info.recoverySize>0 ? yes:no);
    addRow(R.string.ia_host_os,info.hostOS);
    // Version to unpack, e.g. 29 gives 2.9.
    addRow(R.string.ia_version,info.unpVer>0 ? info.unpVer/10+"."+info.unpVer%10 : "?");

    // After recreation the saved comment is shown, even when it is null, and no new request is
    // started.
    if (savedInstanceState!=null)
      showComment(savedInstanceState.getString("comment"));
    else if (info.comment)
    {
      // The comment is read in the background, opType 10; the answer carries "arccmt".
      LibCmdData cmdData=new LibCmdData();
      cmdData.arcName=arcName;
      Intent intent=new Intent(this,BackgroundCommand.class);
      intent.putExtra("cmdoptype",10);
      intent.putExtra("cmddata",cmdData);
      // Request code 1 is the one onActivityResult checks for.
      startActivityForResult(intent,1);
    }
  }


  private void addRow(int labelId,String value)
  {
    TableRow row=new TableRow(this);
    TextView label=new TextView(this);
    label.setText(labelId);
    label.setPadding(0,0,16,0);
    row.addView(label);
    TextView text=new TextView(this);
    // A null value such as a missing format name shows as an empty cell.
    text.setText(value==null ? "" : value);
    row.addView(text);
    ((TableLayout)findViewById(R.id.arcinfo_table)).addView(row);
  }


  private void showComment(String text)
  {
    comment=text;
    // A null comment leaves the comment title and text views as the layout has them.
    if (text==null)
      return;
    findViewById(R.id.arcinfo_comment_title).setVisibility(View.VISIBLE);
    TextView view=(TextView)findViewById(R.id.arcinfo_comment);
    view.setText(text);
    view.setVisibility(View.VISIBLE);
  }


  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data);
    // A cancelled or failed read, or an answer with no data, shows no comment.
    if (requestCode==1 && resultCode==RESULT_OK && data!=null)
      showComment(data.getStringExtra("arccmt"));
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("comment",comment);
  }
}
