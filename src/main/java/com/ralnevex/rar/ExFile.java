package com.ralnevex.rar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

// A file that is written through the granted folder access (App.extCardUri) when it lies on a
// removable card outside the app's folder, and directly everywhere else.
public class ExFile extends File
{
  public ExFile(String name)
  {
    super(name);
  }


  public ExFile(File dir,String name)
  {
    super(dir,name);
  }


  // The granted card access, taken back from the persisted permissions after a restart.
  private static Uri cardUri()
  {
    App app=App.ctx();
    if (app.extCardUri==null)
    {
      List<UriPermission> perms=app.getContentResolver().getPersistedUriPermissions();
      if (!perms.isEmpty())
        app.extCardUri=perms.get(0).getUri();
    }
    return app.extCardUri;
  }


  private static boolean onRestrictedCard(String path)
  {
    return ExternalCard.isRestrictedPath(path) && !new File(ExternalCard.getCardRoot()).canWrite();
  }


  private static boolean useDocuments(String path)
  {
    return onRestrictedCard(path) && cardUri()!=null;
  }


  // The document of a card path, for access granted to the card's root.
  private static Uri docUri(String path)
  {
    Uri tree=cardUri();
    String treeId=DocumentsContract.getTreeDocumentId(tree);
    String rel=path.substring(Math.min(path.length(),ExternalCard.getCardRoot().length()+1));
    return DocumentsContract.buildDocumentUriUsingTree(tree,treeId.substring(0,treeId.indexOf(':')+1)+rel);
  }


  // The existing document of the path, or a new one with the given type.
  private static Uri getDoc(String path,String mime) throws FileNotFoundException
  {
    if (new File(path).exists())
      return docUri(path);
    Uri doc=DocumentsContract.createDocument(resolver(),docUri(PathF.removeNameFromPath(path)),mime,PathF.pointToName(path));
    if (doc==null)
      throw new FileNotFoundException(path);
    return doc;
  }


  private static ContentResolver resolver()
  {
    return App.ctx().getContentResolver();
  }


  public static OutputStream getOutputStream(File file) throws IOException
  {
    String path=file.getAbsolutePath();
    if (useDocuments(path))
      return resolver().openOutputStream(getDoc(path,"application/octet-stream"),"wt");
    return new FileOutputStream(file);
  }


  // Creates or truncates the file; returns a file descriptor, or -1 on failure.
  public static int createExFile(String name)
  {
    try
    {
      if (useDocuments(name))
        return resolver().openFileDescriptor(getDoc(name,"application/octet-stream"),"rwt").detachFd();
      return ParcelFileDescriptor.open(new File(name),ParcelFileDescriptor.MODE_CREATE|
          ParcelFileDescriptor.MODE_TRUNCATE|ParcelFileDescriptor.MODE_READ_WRITE).detachFd();
    }
    catch (IOException e)
    {
      return -1;
    }
  }


  // Opens an existing file for reading and writing; returns a file descriptor, or -1 on failure.
  public static int openExFile(String name)
  {
    try
    {
      if (useDocuments(name))
        return resolver().openFileDescriptor(docUri(name),"rw").detachFd();
      return ParcelFileDescriptor.open(new File(name),ParcelFileDescriptor.MODE_READ_WRITE).detachFd();
    }
    catch (IOException e)
    {
      return -1;
    }
  }


  @Override
  public boolean mkdir()
  {
    if (!useDocuments(getAbsolutePath()))
      return super.mkdir();
    try
    {
      return getDoc(getAbsolutePath(),DocumentsContract.Document.MIME_TYPE_DIR)!=null;
    }
    catch (FileNotFoundException e)
    {
      return false;
    }
  }


  @Override
  public boolean delete()
  {
    if (!useDocuments(getAbsolutePath()))
      return super.delete();
    try
    {
      return DocumentsContract.deleteDocument(resolver(),docUri(getAbsolutePath()));
    }
    catch (FileNotFoundException e)
    {
      return false;
    }
  }


  // True when writing the path needs the user to grant the card access first.
  public static boolean requireElevation(String path)
  {
    return path!=null && onRestrictedCard(path) && cardUri()==null;
  }


  public static boolean requireElevation(String[] paths)
  {
    if (paths!=null)
      for (String path:paths)
        if (requireElevation(path))
          return true;
    return false;
  }


  // Asks the user to pick the card's root folder.
  public static void elevate(Activity activity,int requestCode)
  {
    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),requestCode);
  }


  // Takes request 33: keeps the granted access, then starts or ends a waiting BackgroundCommand.
  public static boolean onActivityResult(Activity activity,int requestCode,int resultCode,Intent data)
  {
    if (requestCode!=33)
      return false;
    boolean granted=resultCode==Activity.RESULT_OK && data!=null && data.getData()!=null;
    if (granted)
    {
      resolver().takePersistableUriPermission(data.getData(),
          Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      App.ctx().extCardUri=data.getData();
    }
    if (activity instanceof BackgroundCommand)
    {
      if (granted)
        ((BackgroundCommand)activity).startProcessing();
      else
        activity.finish();
    }
    return true;
  }
}
