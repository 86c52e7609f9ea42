/*
 * Throwing helpers typed as Nothing, so Kotlin treats code after a call as unreachable; each one
 * throws a single standard exception with the given message or none.
 */
package unnamed

object StateChecks
{
  @JvmStatic
  fun fail(message: String): Nothing
  {
    throw IllegalStateException(message)
  }
}

object ArgChecks
{
  @JvmStatic
  fun fail(message: String): Nothing
  {
    throw IllegalArgumentException(message)
  }

  // Stands for a cast to a listener type that is not part of this code, so the cast always fails.
  @JvmStatic
  fun failCast(): Nothing
  {
    throw ClassCastException()
  }
}

object WhenBranches
{
  @JvmStatic
  fun noBranchMatched(): Nothing
  {
    throw NoWhenBranchMatchedException()
  }
}
