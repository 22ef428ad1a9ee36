package com.ralnevex.rar;

import java.nio.charset.Charset;

// Converts names of archives to strings: UTF-8 when unicode, else the DOS charset of old archives.
public class CharToWide
{
  private Charset oemCharset;

  public String convert(byte[] text,boolean unicode)
  {
    int len=0;
    while (len<text.length && text[len]!=0)
      len++;
    if (unicode)
      return new String(text,0,len,Charset.forName("UTF-8"));
    if (oemCharset==null)
      oemCharset=Charset.isSupported("IBM437") ? Charset.forName("IBM437"):Charset.forName("ISO-8859-1");
    return new String(text,0,len,oemCharset);
  }
}
