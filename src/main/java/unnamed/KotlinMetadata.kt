/*
 * Models the names, containers and class lookups used when reading Kotlin class metadata.
 * QualifiedName splits dotted strings at the last dot, and ClassIdentifier pairs a package with a
 * dotted relative name. ClassFinderLookup turns that pair into the binary name that a
 * ClassFinderInfo is asked for. Containers record where a member was declared and which binary
 * source came with it. PackagePartSourceInfo rebuilds a class id from a slash-separated internal
 * name.
 */
package unnamed

import java.lang.reflect.Method

// A dotted name such as "kotlin.collections"; the root package is the empty name.
data class QualifiedName(val fqName: String)
{
  val unsafe: QualifiedName
    get() = this

  fun parent(): QualifiedName
  {
    // With no dot the parent is the root: "Foo" gives "", and "kotlin.collections" gives "kotlin".
    return QualifiedName(fqName.substringBeforeLast('.', ""))
  }

  fun shortName(): SimpleName
  {
    // Without a dot the whole name is kept, so the root gives an empty SimpleName.
    return SimpleName.identifier(fqName.substringAfterLast('.'))
  }

  fun isRoot(): Boolean
  {
    return fqName.isEmpty()
  }

  override fun toString(): String
  {
    return fqName
  }

  companion object
  {
    @JvmStatic
    fun topLevel(name: SimpleName): QualifiedName
    {
      return QualifiedName(name.name)
    }
  }
}

data class SimpleName(val name: String)
{
  companion object
  {
    @JvmStatic
    fun fromString(name: String): SimpleName
    {
      return SimpleName(name)
    }

    @JvmStatic
    fun identifier(name: String): SimpleName
    {
      return SimpleName(name)
    }
  }
}

data class ClassIdentifier(val packageName: QualifiedName, val relativeName: QualifiedName, val isLocal: Boolean)
{
  constructor(packageName: QualifiedName, topLevelName: SimpleName) : this(packageName, QualifiedName(topLevelName.name), false)

  fun createNestedClassId(name: SimpleName): ClassIdentifier
  {
    // Nesting joins with a dot, so Outer plus Companion becomes Outer.Companion; the package and
    // the local mark carry over unchanged.
    return ClassIdentifier(packageName, QualifiedName(relativeName.fqName + "." + name.name), isLocal)
  }
}

// Handed in by the caller: the string table of a class's metadata.
interface NameTable
{
  fun getString(index: Int): String

  fun getQualifiedClassName(index: Int): String

  fun isLocalClassName(index: Int): Boolean
}

enum class ProtoClassKind
{
  CLASS,
  INTERFACE,
  ENUM_CLASS,
  ANNOTATION_CLASS,
  COMPANION_OBJECT
}

// Where a member's metadata was declared: a class or a package, with the binary source it came from.
sealed class ProtoContainerInfo(private val debugName: Any, val source: Any?)
{
  override fun toString(): String
  {
    // Gives text such as "PackageProtoContainer: pkg", which is what the isConst error message
    // quotes.
    return javaClass.simpleName + ": " + debugName
  }
}

class ClassProtoContainer(val classId: ClassIdentifier, val kind: ProtoClassKind, val outerClass: ClassProtoContainer?, source: Any?) :
  ProtoContainerInfo(classId, source)

class PackageProtoContainer(packageName: QualifiedName, source: Any?) : ProtoContainerInfo(packageName, source)

class JvmClassNameInfo(private val internalName: String)
{
  fun getInternalName(): String
  {
    return internalName
  }
}

// A compiled class file, named by its class id.
class BinaryClassInfo(val classId: ClassIdentifier)

class BinarySourceInfo(val binaryClass: BinaryClassInfo)

// The source of a package part: its own class, the facade class it belongs to, and its binary class if known.
class PackagePartSourceInfo(
  private val className: JvmClassNameInfo,
  val facadeClassName: JvmClassNameInfo?,
  val knownJvmBinaryClass: BinaryClassInfo?)
{
  fun getClassId(): ClassIdentifier
  {
    // Slashes become dots first, so "pkg/Part__A" yields the name pkg.Part__A.
    return AppUtils.topLevelClassId(QualifiedName(className.getInternalName().replace('/', '.')))
  }
}

class MetadataVersionInfo

// Handed in by the caller: finds a Kotlin class by its binary name, such as "pkg.Outer$Inner".
interface ClassFinderInfo
{
  fun findKotlinClassOrContent(binaryName: String): Result?

  class Result(val kotlinJvmBinaryClass: BinaryClassInfo)
}

object ClassFinderLookup
{
  @JvmStatic
  fun findKotlinClass(finder: ClassFinderInfo, classId: ClassIdentifier, version: MetadataVersionInfo): BinaryClassInfo?
  {
    // Binary names separate nested classes with '$'. Outer.Companion in package pkg is asked for
    // as "pkg.Outer$Companion", and in the root package as "Outer$Companion" with no leading dot.
    // A null answer from the finder gives null.
    val relativeName = classId.relativeName.fqName.replace('.', '$')
    val binaryName = if (classId.packageName.isRoot()) relativeName else "${classId.packageName}.$relativeName"
    return finder.findKotlinClassOrContent(binaryName)?.kotlinJvmBinaryClass
  }
}

// The reflective methods of newer JVMs, or nulls where they are missing.
class ReflectionCache(
  val isSealed: Method?,
  val getPermittedSubclasses: Method?,
  val isRecord: Method?,
  val getRecordComponents: Method?,
  val flags: Int)

/**
 * Reads straight from the array it wraps, so it lists entries in array order without copying them;
 * AbstractList supplies equality by elements.
 */
class EnumEntryList(private val entries: Array<out Enum<*>>) : AbstractList<Enum<*>>()
{
  override val size: Int
    get() = entries.size

  override fun get(index: Int): Enum<*>
  {
    return entries[index]
  }
}
