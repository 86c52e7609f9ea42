/*
 * Moves files between TemporaryFolder directories through LocalFile and checks the copy, the
 * returned Uri and the deletion of the source. The move helper runs the suspending moveTo
 * synchronously, using a continuation that stores its Result.
 */
package unnamed

import android.net.Uri
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileMoveTest
{
  @get:Rule val folder = TemporaryFolder()

  // moveTo never suspends, so the coroutine has finished when startCoroutine returns.
  private fun move(source: File, destination: File, name: String): Uri
  {
    var result: Result<Uri>? = null
    suspend { LocalFile(source).moveTo(TransferDestination(LocalFile(destination), name)) }
      .startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    // getOrThrow rethrows any failure from moveTo, which lets assertThrows catch the
    // FileOperationException.
    return result!!.getOrThrow()
  }

  @Test
  fun moveCopiesAndDeletesSource()
  {
    val source: File = folder.newFile("a.txt")
    source.writeBytes(byteArrayOf(1, 2, 3))
    val target = File(folder.newFolder("to"), "b.txt")
    // The Uri is that of b.txt inside the destination folder, not the Uri of the folder itself.
    assertEquals(Uri.fromFile(target), move(source, target.parentFile!!, "b.txt"))
    assertArrayEquals(byteArrayOf(1, 2, 3), target.readBytes())
    assertFalse(source.exists())
  }

  @Test
  fun undeletableSourceThrows()
  {
    // A non-empty folder copies as a folder but cannot be deleted, even by root.
    val source: File = folder.newFolder("full")
    File(source, "inner").writeText("x")
    val thrown = assertThrows(FileOperationException::class.java) { move(source, folder.newFolder("to"), "copy") }
    assertEquals("Failed to delete source after move", thrown.message)
    assertEquals(26, thrown.code)
  }
}
