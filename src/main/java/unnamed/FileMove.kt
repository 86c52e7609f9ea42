package unnamed

import java.io.File
import java.io.IOException

class SourceFile(val file: File)
{
  fun delete(): Boolean
  {
    return file.delete()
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

  override fun createTarget(source: SourceFile, destination: TransferDestination): ProfileFormat
  {
    return ProfileFormat(File(file, destination.name))
  }

  fun provider(): AppUtils
  {
    return this
  }
}
