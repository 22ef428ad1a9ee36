package com.ralnevex.rar;

// A file of the file information screen and its hash, null until computed.
class HashItem
{
  String name;
  String hash;

  HashItem(TaskFragment fragment)
  {
  }
}
