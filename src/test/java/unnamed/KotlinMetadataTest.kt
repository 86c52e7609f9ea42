/*
 * Tests the AppUtils helpers that read Kotlin metadata and transform types, using the small models
 * from the main code. The finder answers every lookup with a root-package class whose relative
 * name is the binary name asked for. As a result, find returns exactly the binary name that
 * AppUtils requested. Tests check identity where a helper must return an existing object, and
 * equality where it builds a new one.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KotlinMetadataTest
{
  // Answers every binary name with a class named after it.
  private val finder: ClassFinderInfo = object : ClassFinderInfo
  {
    override fun findKotlinClassOrContent(binaryName: String): ClassFinderInfo.Result?
    {
      return ClassFinderInfo.Result(binaryClass(binaryName))
    }
  }

  private fun binaryClass(name: String): BinaryClassInfo
  {
    return BinaryClassInfo(ClassIdentifier(QualifiedName(""), SimpleName(name)))
  }

  private fun find(container: ProtoContainerInfo, property: Boolean, field: Boolean, isConst: Boolean?, moved: Boolean): String?
  {
    return AppUtils.findSpecialCaseContainerClass(container, property, field, isConst, moved, finder, MetadataVersionInfo())
      ?.classId?.relativeName?.fqName
  }

  @Test
  fun classIdsFromNameTable()
  {
    val names = listOf("kotlin/collections/Map.Entry", "a/b/`c/d`", "Foo")
    val table: NameTable = object : NameTable
    {
      override fun getString(index: Int): String
      {
        return names[index]
      }

      override fun getQualifiedClassName(index: Int): String
      {
        return names[index]
      }

      override fun isLocalClassName(index: Int): Boolean
      {
        return index == 1
      }
    }
    // Slashes separate the package while dots stay in the relative name, so Map.Entry stays whole
    // under kotlin.collections.
    assertEquals(ClassIdentifier(QualifiedName("kotlin.collections"), QualifiedName("Map.Entry"), false), AppUtils.getClassId(table, 0))
    // For a local name the backticks are dropped, and the slash inside them stays part of the
    // relative name.
    assertEquals(ClassIdentifier(QualifiedName("a.b"), QualifiedName("c/d"), true), AppUtils.getClassId(table, 1))
    assertEquals(ClassIdentifier(QualifiedName(""), QualifiedName("Foo"), false), AppUtils.getClassId(table, 2))
    assertEquals(SimpleName("Foo"), AppUtils.getName(table, 2))
  }

  @Test
  fun specialCaseContainerClasses()
  {
    val face = ClassProtoContainer(AppUtils.classIdFromString("pkg/I", false), ProtoClassKind.INTERFACE, null, null)
    // A property of an interface is looked up in its nested DefaultImpls class, asked for as
    // pkg.I$DefaultImpls.
    assertEquals("pkg.I\$DefaultImpls", find(face, true, false, false, false))
    val part = JvmClassNameInfo("pkg/Part__A")
    val facade = PackageProtoContainer(QualifiedName("pkg"), PackagePartSourceInfo(part, JvmClassNameInfo("pkg/FacadeKt"), null))
    // A const property uses the facade class, with the internal name's slashes turned into dots;
    // in the root package no prefix is added.
    assertEquals("pkg.FacadeKt", find(facade, true, false, true, false))
    val rootFacade = PackageProtoContainer(QualifiedName(""), PackagePartSourceInfo(part, JvmClassNameInfo("FacadeKt"), null))
    assertEquals("FacadeKt", find(rootFacade, true, false, true, false))
    // not const: the part class is looked up by its class id (topLevelClassId)
    assertEquals("pkg.Part__A", find(facade, true, false, false, false))
    val known = PackageProtoContainer(QualifiedName("pkg"), PackagePartSourceInfo(part, null, binaryClass("Known")))
    // When no facade is named and the binary class is known, that class is the answer. isConst may
    // be null here because the member is not a property.
    assertEquals("Known", find(known, false, false, null, false))

    fun companionIn(kind: ProtoClassKind): ClassProtoContainer
    {
      val outerId = AppUtils.classIdFromString("pkg/Outer", false)
      val outer = ClassProtoContainer(outerId, kind, null, BinarySourceInfo(binaryClass("Outer")))
      return ClassProtoContainer(outerId.createNestedClassId(SimpleName("Companion")), ProtoClassKind.COMPANION_OBJECT, outer, null)
    }
    // A field of a companion object inside a class goes to the outer class, which is taken from
    // the outer container's binary source.
    assertEquals("Outer", find(companionIn(ProtoClassKind.CLASS), false, true, null, false))
    assertEquals("Outer", find(companionIn(ProtoClassKind.INTERFACE), false, true, null, true))
    // Inside an interface, the companion's field goes to the outer class only when moved is true;
    // otherwise there is no special container.
    assertNull(find(companionIn(ProtoClassKind.INTERFACE), false, true, null, false))

    val error = assertThrows(IllegalStateException::class.java) { find(facade, true, false, null, false) }
    // A package property with isConst null is rejected, and the error message quotes the
    // container's toString.
    assertEquals("isConst should not be null for property (container=PackageProtoContainer: pkg)", error.message)
  }

  @Test
  fun errorTypeKeepsNoAbbreviation()
  {
    val error = SimpleTypeInfo(ErrorTypes, false)
    val alias = SimpleTypeInfo("Alias", false)
    // An error type comes back as the same instance, with no abbreviation attached.
    assertSame(error, AppUtils.withAbbreviation(error, alias))
    // Any other type is wrapped in an AbbreviatedTypeInfo that keeps the given abbreviation.
    assertSame(alias, (AppUtils.withAbbreviation(alias, alias) as AbbreviatedTypeInfo).abbreviation)
  }

  @Test
  fun enhancementsNeverNest()
  {
    val type = SimpleTypeInfo("String", true)
    val notNull = SimpleTypeInfo("String", false)
    val enhanced = AppUtils.wrapEnhancement(type, notNull)!!
    val other = SimpleTypeInfo("CharSequence", false)
    // Wrapping a type that is already enhanced starts from its origin, so the result holds the
    // original type with the new enhancement instead of nesting one wrapper inside another.
    val rewrapped = AppUtils.wrapEnhancement(enhanced, other) as EnhancedSimpleTypeInfo
    assertSame(type, rewrapped.getOrigin())
    assertSame(other, AppUtils.enhancementOf(rewrapped))
    // An enhancement equal by value to the type adds nothing, so the type itself comes back.
    assertSame(type, AppUtils.wrapEnhancement(type, SimpleTypeInfo("String", true)))
    val flexible = FlexibleTypeInfo(notNull, type)
    // The flexible type takes over the enhancement of enhanced; a source without an enhancement
    // leaves the flexible type as it was.
    assertSame(notNull, (AppUtils.inheritEnhancement(flexible, enhanced) as EnhancedFlexibleTypeInfo).getEnhancement())
    assertSame(flexible, AppUtils.inheritEnhancement(flexible, type))
  }

  @Test
  fun makeNotNullOnSimpleAndIntersectionTypes()
  {
    assertEquals(SimpleTypeInfo("String", false), AppUtils.makeNotNull(SimpleTypeInfo("String", true), false))
    val a = SimpleTypeInfo("A", false)
    val b = SimpleTypeInfo("B", false)
    val intersection = IntersectionConstructorInfo(listOf(SimpleTypeInfo("A", true), a, b))
    intersection.alternative = SimpleTypeInfo("C", true)
    val made = AppUtils.makeNotNull(intersection.createType(), false).getConstructor() as IntersectionConstructorInfo
    // A? made not-null equals A, so the duplicate is dropped and A and B remain in order; the
    // alternative loses its nullable mark too.
    assertEquals(listOf(a, b), made.intersectedTypes.toList())
    assertEquals(SimpleTypeInfo("C", false), made.alternative)
    // When every member is already not-null, makeIntersectionNotNull gives null.
    assertNull(AppUtils.makeIntersectionNotNull(IntersectionConstructorInfo(listOf(a, b)).createType()))
  }

  @Test
  fun substitutionPairsTypeParametersByPosition()
  {
    val (t, u, v, x, y) = "TUVXY".map { ClassDescriptorInfo.TypeParameter(it.toString()) }
    val substitution = AppUtils.createSubstitution(ClassDescriptorInfo(listOf(t, u, v)), ClassDescriptorInfo(listOf(x, y)))
    // Parameters pair by position up to the shorter list: T maps to X and U maps to Y, each as a
    // projection of that parameter's default type, and V is left out.
    assertEquals(mapOf(t to TypeProjectionInfo(x.getDefaultType()), u to TypeProjectionInfo(y.getDefaultType())), substitution.map)
  }

  @Test
  fun reportNullArgumentNamesParameterByIndex()
  {
    val util = "kotlin/reflect/jvm/internal/impl/load/java/DescriptorsJvmAbiUtil"
    for ((index, names) in listOf(1 to "'companionObject' of $util.isClassCompanionObjectWithBackingFieldsInOuter",
      3 to "'memberDescriptor' of $util.hasJvmFieldAnnotation", 0 to "'propertyDescriptor' of $util.isPropertyWithBackingFieldInOuterClass"))
    {
      val error = assertThrows(IllegalArgumentException::class.java) { AppUtils.reportNullArgument(index) }
      // Each index selects one parameter name and its method for the message.
      assertEquals("Argument for @NotNull parameter $names must not be null", error.message)
    }
  }

  @Test
  fun reflectionCacheIsKeptAfterFirstCall()
  {
    // Clearing the cached field makes the first call build the cache afresh.
    AppUtils.reflectionInfo = null
    val cache = AppUtils.getReflectionCache()
    assertSame(cache, AppUtils.getReflectionCache())
    val type = Class::class.java
    // getMethod throws on JVMs without sealed classes and records, so this test needs a JVM that
    // has both.
    assertEquals(listOf(type.getMethod("isSealed"), type.getMethod("getPermittedSubclasses"), type.getMethod("isRecord"),
      type.getMethod("getRecordComponents")), listOf(cache.isSealed, cache.getPermittedSubclasses, cache.isRecord, cache.getRecordComponents))
  }

  @Test
  fun enumEntriesListTheValues()
  {
    // AbstractList equality compares elements in order, so the entries list equals the values
    // array viewed as a list.
    assertEquals(ProtoClassKind.values().asList(), AppUtils.enumEntriesOf(ProtoClassKind.values()))
  }
}
