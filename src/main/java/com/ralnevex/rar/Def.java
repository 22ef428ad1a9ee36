package com.ralnevex.rar;

public class Def
{
  // Ordinals are passed by the engine to LibCmdData.getPassword and to GetPassword as "pswtype".
  public enum UIPASSWORD_TYPE
  {
    UIPASSWORD_GLOBAL,UIPASSWORD_FILE,UIPASSWORD_ARCHIVE
  }
}
