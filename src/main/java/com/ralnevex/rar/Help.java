/*
 * Shows one help page built from an HTML asset and turns each of its links into a clickable span
 * that opens the linked topic in a new Help activity. readPage loads the asset as UTF-8 text,
 * giving empty text when it cannot be read, and with no "helptopic" extra the contents page is
 * used.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the HTML page "helptopic" from the assets. Links to other pages open them in Help.
 */
public class Help extends AppCompatActivity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);
    setTitle(R.string.help_title);

    String topic=getIntent().getStringExtra("helptopic");
    // The topic is opened as an asset name, so a link's URL must be an asset file name to lead
    // anywhere.
    SpannableStringBuilder text=new SpannableStringBuilder(Html.fromHtml(readPage(topic==null ? "contents.html":topic)));
    for (final URLSpan span:text.getSpans(0,text.length(),URLSpan.class))
    {
      ClickableSpan link=new ClickableSpan()
      {
        @Override
        public void onClick(View widget)
        {
          Intent intent=new Intent(Help.this,Help.class);
          intent.putExtra("helptopic",span.getURL());
          startActivity(intent);
        }
      };
      // The clickable span covers the same range as the link, and removing the URLSpan leaves only
      // this handler on the text.
      text.setSpan(link,text.getSpanStart(span),text.getSpanEnd(span),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.removeSpan(span);
    }
    TextView view=(TextView)findViewById(R.id.help_text);
    view.setText(text);
    // Without this movement method the TextView ignores taps on the spans.
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }


  // The page text, or empty for a missing page.
  private String readPage(String topic)
  {
    try (InputStream in=getAssets().open(topic))
    {
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      byte[] buf=new byte[8192];
      int n;
      // read returns -1 at the end of the stream, which ends the loop.
      while ((n=in.read(buf))>0)
        out.write(buf,0,n);
      return out.toString("UTF-8");
    }
    catch (IOException e)
    {
      // A missing or unreadable page gives a blank screen instead of an error.
      return "";
    }
  }
}
