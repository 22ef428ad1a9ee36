package com.ralnevex.rar;

public class MixF
{
  // Percent of processed in total, 0 when total is 0.
  public static int toPercent(long processed,long total)
  {
    return total<=0 ? 0:(int)(processed*100/total);
  }
}
