/*
 * Moves local files by copying the source to a target built from a destination folder and a name,
 * then returning the target's file Uri. LocalFile supplies both the source and the target to its
 * AppUtils base.
 */
package unnamed

import android.net.Uri
import java.io.File
import java.io.IOException

class SourceFile(val file: File)
{
  fun delete(): Boolean
  {
    return file.delete()
  }
}

// The file that a move writes to.
class TransferTarget(val file: File)
{
  fun copyFrom(source: SourceFile): Uri
  {
    // Overwrite is on, so an existing target file is replaced.
    source.file.copyTo(file, true)
    return Uri.fromFile(file)
  }
}

class TransferDestination(val location: LocalFile, val name: String)

class FileOperationException(message: String, val code: Int) : IOException(message)

// A file on local storage. As a destination it is the folder that the target is created in.
class LocalFile(val file: File) : AppUtils()
{
  override fun getSource(): SourceFile
  {
    return SourceFile(file)
  }

  override fun createTarget(source: SourceFile, destination: TransferDestination): TransferTarget
  {
    return TransferTarget(File(file, destination.name))
  }

  fun provider(): AppUtils
  {
    return this
  }
}
