/*
 * String helpers: resource text through the app context, digit grouping for display, and lowercase
 * hex of bytes.
 */
package com.ralnevex.rar;

// String helpers.
public class StrF
{
  public static String st(int id)
  {
    return App.ctx().getString(id);
  }


  // Groups digits by three with spaces: 1234567 gives "1 234 567".
  public static String spaceFormat(long num)
  {
    String s=String.valueOf(Math.abs(num));
    StringBuilder sb=new StringBuilder();
    for (int I=0;I<s.length();I++)
    {
      // A space goes before a digit when the digits left are a multiple of three: for 1234567 that
      // is at indexes 1 and 4.
      if (I>0 && (s.length()-I)%3==0)
        sb.append(' ');
      sb.append(s.charAt(I));
    }
    return (num<0 ? "-":"")+sb;
  }


  public static String bytesToHex(byte[] data)
  {
    StringBuilder sb=new StringBuilder(data.length*2);
    for (byte b:data)
      sb.append(String.format("%02x",b&0xff));
    return sb.toString();
  }
}
