/*
 * Every type unwraps to an UnwrappedTypeInfo, which exposes its constructor, its nullable mark and
 * a copy with another mark. The helper objects read types only through unwrap. Enhanced and
 * abbreviated types extend the simple or flexible class they stand in for, so any check for
 * SimpleTypeInfo or FlexibleTypeInfo accepts them too. Intersection and type-parameter
 * constructors make their own types by placing themselves in the constructor slot.
 */
package unnamed

// A small model of Kotlin types: a simple type is a constructor plus a nullable mark, equal by value;
// a flexible type is a pair of bounds.
abstract class TypeInfo
{
  abstract fun unwrap(): UnwrappedTypeInfo
}

abstract class UnwrappedTypeInfo : TypeInfo()
{
  abstract val isMarkedNullable: Boolean

  abstract fun getConstructor(): Any

  abstract fun makeNullableAsSpecified(nullable: Boolean): UnwrappedTypeInfo

  override fun unwrap(): UnwrappedTypeInfo
  {
    return this
  }
}

open class SimpleTypeInfo(private val constructor: Any, override val isMarkedNullable: Boolean) : UnwrappedTypeInfo()
{
  override fun getConstructor(): Any
  {
    return constructor
  }

  override fun makeNullableAsSpecified(nullable: Boolean): SimpleTypeInfo
  {
    // Enhanced and abbreviated subclasses inherit this, so the copy is a plain SimpleTypeInfo
    // without their enhancement or abbreviation.
    return SimpleTypeInfo(constructor, nullable)
  }

  override fun equals(other: Any?): Boolean
  {
    // Subclasses inherit this, so an enhanced or abbreviated simple type equals a plain one with
    // the same constructor and mark; the extra parts do not count.
    return other is SimpleTypeInfo && constructor == other.constructor && isMarkedNullable == other.isMarkedNullable
  }

  override fun hashCode(): Int
  {
    return constructor.hashCode() * 31 + isMarkedNullable.hashCode()
  }
}

open class FlexibleTypeInfo(val lowerBound: SimpleTypeInfo, val upperBound: SimpleTypeInfo) : UnwrappedTypeInfo()
{
  /**
   * Only the lower bound is read. A flexible String..String? therefore reports itself as not
   * marked nullable, while TypeNullability.isNullable checks the upper bound and calls it
   * nullable.
   */
  override val isMarkedNullable: Boolean
    get() = lowerBound.isMarkedNullable

  override fun getConstructor(): Any
  {
    return lowerBound.getConstructor()
  }

  override fun makeNullableAsSpecified(nullable: Boolean): UnwrappedTypeInfo
  {
    return FlexibleTypeInfo(lowerBound.makeNullableAsSpecified(nullable), upperBound.makeNullableAsSpecified(nullable))
  }
}

// A type whose nullability was enhanced from an annotation: the enhancement stands beside the origin.
interface EnhancedTypeInfo
{
  fun getOrigin(): UnwrappedTypeInfo

  fun getEnhancement(): TypeInfo
}

class EnhancedSimpleTypeInfo(private val origin: SimpleTypeInfo, private val enhancement: TypeInfo) :
  SimpleTypeInfo(origin.getConstructor(), origin.isMarkedNullable), EnhancedTypeInfo
{
  override fun getOrigin(): UnwrappedTypeInfo
  {
    return origin
  }

  override fun getEnhancement(): TypeInfo
  {
    return enhancement
  }
}

class EnhancedFlexibleTypeInfo(private val origin: FlexibleTypeInfo, private val enhancement: TypeInfo) :
  FlexibleTypeInfo(origin.lowerBound, origin.upperBound), EnhancedTypeInfo
{
  override fun getOrigin(): UnwrappedTypeInfo
  {
    return origin
  }

  override fun getEnhancement(): TypeInfo
  {
    return enhancement
  }
}

class AbbreviatedTypeInfo(type: SimpleTypeInfo, val abbreviation: SimpleTypeInfo) :
  SimpleTypeInfo(type.getConstructor(), type.isMarkedNullable)

class IntersectionConstructorInfo(val intersectedTypes: Collection<TypeInfo>)
{
  var alternative: TypeInfo? = null

  fun createType(): SimpleTypeInfo
  {
    // The type is not marked nullable; alternative is not part of it and can be set afterwards.
    return SimpleTypeInfo(this, false)
  }
}

// An error type is a simple type whose constructor is this object.
object ErrorTypes
{
  @JvmStatic
  fun isError(type: TypeInfo): Boolean
  {
    // Compared by identity after unwrap; for a flexible type this is the lower bound's
    // constructor.
    return type.unwrap().getConstructor() === ErrorTypes
  }
}

object TypeNullability
{
  // A flexible type is nullable when its upper bound is.
  @JvmStatic
  fun isNullable(type: TypeInfo): Boolean
  {
    val unwrapped = type.unwrap()
    if (unwrapped is FlexibleTypeInfo)
    {
      return unwrapped.upperBound.isMarkedNullable
    }
    return unwrapped.isMarkedNullable
  }
}

class ClassDescriptorInfo(private val typeParameters: List<TypeParameter>)
{
  fun getDeclaredTypeParameters(): List<TypeParameter>
  {
    return typeParameters
  }

  // A type parameter is its own type constructor.
  class TypeParameter(val name: String)
  {
    fun getTypeConstructor(): Any
    {
      return this
    }

    fun getDefaultType(): SimpleTypeInfo
    {
      return SimpleTypeInfo(this, false)
    }
  }
}

data class TypeProjectionInfo(val type: TypeInfo)

class TypeSubstitutionInfo(val flags: Int, val map: Map<Any, TypeProjectionInfo>)
