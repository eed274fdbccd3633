package com.evlevo.ourgame.save

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.internal.FloatArraySerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntArraySerializer

object SaveGame {

    @Serializable
    /**
     * Top-level save-file container.
     */
    class SaveData {

        /**
         * At the HIDDEN level, Kotlin source that names this object does not compile.
         */
        @Deprecated(
            level = DeprecationLevel.HIDDEN,
            message = "This synthesized declaration should not be used directly",
        )
        /**
         * Reads SaveData from any kotlinx.serialization format as a structure of 81 elements,
         * indices 0 to 80. Each index has one local, one decode call in each path and one
         * constructor argument, and all four must stay aligned.
         */
        object `$serializer` : GeneratedSerializer<SaveData> {

            /**
             * Every element index below is a position in this descriptor. Both decoding paths and
             * the constructor call depend on that numbering.
             */
            override val descriptor: SerialDescriptor

            /**
             * The casts of childSerializers entries to specific DeserializationStrategy types
             * cannot be checked for their type argument at run time. This suppresses that warning
             * for the whole function.
             */
            @Suppress("UNCHECKED_CAST")
            override fun deserialize(decoder: Decoder): SaveData {
                // Every element read below goes through this decoder against the same descriptor.
                // The structure must be closed with endStructure before the result is built.
                val composite: CompositeDecoder = decoder.beginStructure(descriptor)
                // One bit per element read, 32 elements per mask; handed on to the constructor
                var seen0: Int
                // Covers elements 32 to 63.
                var seen1: Int
                // Covers elements 64 to 80, so only its low 17 bits are ever set.
                var seen2: Int
                var local0: Int
                var local1: String?
                var local2: Int
                var local3: Int
                var local4: String?
                var local5: IntArray?
                var local6: Int
                var local7: Int
                var local8: Int
                // This is the only Long element. It is read with decodeLongElement at index 9 in
                // both paths.
                var local9: Long
                var local10: Int
                var local11: Int
                var local12: Int
                var local13: IntArray?
                var local14: Int
                var local15: Int
                var local16: Int
                var local17: Int
                var local18: Int
                var local19: Int
                var local20: Int
                var local21: Int
                var local22: Int
                var local23: Int
                var local24: Int
                var local25: Boolean
                var local26: IntArray?
                var local27: Int
                var local28: Int
                var local29: Array<String>?
                var local30: Boolean
                var local31: Boolean
                var local32: Boolean
                var local33: Array<String>?
                var local34: IntArray?
                var local35: IntArray?
                var local36: FloatArray?
                var local37: String?
                var local38: Int
                var local39: String?
                var local40: Int
                var local41: Int
                var local42: Int
                var local43: Int
                var local44: Float
                var local45: Int
                var local46: Float
                var local47: String?
                var local48: IntArray?
                var local49: IntArray?
                var local50: Int
                var local51: Float
                var local52: Int
                var local53: Int
                var local54: Int
                var local55: Int
                var local56: Int
                var local57: Boolean
                var local58: Boolean
                var local59: Int
                var local60: Boolean
                var local61: Boolean
                var local62: Boolean
                var local63: Int
                var local64: IntArray?
                var local65: IntArray?
                var local66: Int
                var local67: Int
                var local68: Int
                var local69: String?
                var local70: Array<String>?
                var local71: Int
                var local72: Int
                var local73: Int
                var local74: Int
                var local75: Array<BuildingData>?
                var local76: Int
                var local77: IntArray?
                var local78: Array<SiteData>?
                var local79: Array<VillagerData>?
                var local80: FloatArray?
                if (composite.decodeSequentially()) {
                    local0 = composite.decodeIntElement(descriptor, 0)
                    // decodeStringElement returns a non-null String. The nullable type of the
                    // string locals exists only for the null start value in the index-driven path,
                    // where an absent string element stays null.
                    local1 = composite.decodeStringElement(descriptor, 1)
                    local2 = composite.decodeIntElement(descriptor, 2)
                    local3 = composite.decodeIntElement(descriptor, 3)
                    local4 = composite.decodeStringElement(descriptor, 4)
                    // Passing null as the previous value is enough here because the sequential
                    // path visits each element exactly once.
                    local5 = composite.decodeSerializableElement(descriptor, 5, IntArraySerializer, null)
                    local6 = composite.decodeIntElement(descriptor, 6)
                    local7 = composite.decodeIntElement(descriptor, 7)
                    local8 = composite.decodeIntElement(descriptor, 8)
                    local9 = composite.decodeLongElement(descriptor, 9)
                    local10 = composite.decodeIntElement(descriptor, 10)
                    local11 = composite.decodeIntElement(descriptor, 11)
                    local12 = composite.decodeIntElement(descriptor, 12)
                    local13 = composite.decodeSerializableElement(descriptor, 13, IntArraySerializer, null)
                    local14 = composite.decodeIntElement(descriptor, 14)
                    local15 = composite.decodeIntElement(descriptor, 15)
                    local16 = composite.decodeIntElement(descriptor, 16)
                    local17 = composite.decodeIntElement(descriptor, 17)
                    local18 = composite.decodeIntElement(descriptor, 18)
                    local19 = composite.decodeIntElement(descriptor, 19)
                    local20 = composite.decodeIntElement(descriptor, 20)
                    local21 = composite.decodeIntElement(descriptor, 21)
                    local22 = composite.decodeIntElement(descriptor, 22)
                    local23 = composite.decodeIntElement(descriptor, 23)
                    local24 = composite.decodeIntElement(descriptor, 24)
                    local25 = composite.decodeBooleanElement(descriptor, 25)
                    local26 = composite.decodeSerializableElement(descriptor, 26, IntArraySerializer, null)
                    local27 = composite.decodeIntElement(descriptor, 27)
                    local28 = composite.decodeIntElement(descriptor, 28)
                    // The index into childSerializers must equal the element index. The cast
                    // checks only the raw DeserializationStrategy type, not the array type, so a
                    // wrong entry is not caught at this cast.
                    local29 = composite.decodeSerializableElement(
                        descriptor,
                        29,
                        childSerializers[29].value as DeserializationStrategy<Array<String>>,
                        null,
                    )
                    local30 = composite.decodeBooleanElement(descriptor, 30)
                    local31 = composite.decodeBooleanElement(descriptor, 31)
                    local32 = composite.decodeBooleanElement(descriptor, 32)
                    local33 = composite.decodeSerializableElement(
                        descriptor,
                        33,
                        childSerializers[33].value as DeserializationStrategy<Array<String>>,
                        null,
                    )
                    local34 = composite.decodeSerializableElement(descriptor, 34, IntArraySerializer, null)
                    local35 = composite.decodeSerializableElement(descriptor, 35, IntArraySerializer, null)
                    // Elements 36 and 80 are float arrays and use FloatArraySerializer. Every
                    // other primitive array element uses IntArraySerializer.
                    local36 = composite.decodeSerializableElement(descriptor, 36, FloatArraySerializer, null)
                    local37 = composite.decodeStringElement(descriptor, 37)
                    local38 = composite.decodeIntElement(descriptor, 38)
                    local39 = composite.decodeStringElement(descriptor, 39)
                    local40 = composite.decodeIntElement(descriptor, 40)
                    local41 = composite.decodeIntElement(descriptor, 41)
                    local42 = composite.decodeIntElement(descriptor, 42)
                    local43 = composite.decodeIntElement(descriptor, 43)
                    local44 = composite.decodeFloatElement(descriptor, 44)
                    local45 = composite.decodeIntElement(descriptor, 45)
                    local46 = composite.decodeFloatElement(descriptor, 46)
                    local47 = composite.decodeStringElement(descriptor, 47)
                    local48 = composite.decodeSerializableElement(descriptor, 48, IntArraySerializer, null)
                    local49 = composite.decodeSerializableElement(descriptor, 49, IntArraySerializer, null)
                    local50 = composite.decodeIntElement(descriptor, 50)
                    local51 = composite.decodeFloatElement(descriptor, 51)
                    local52 = composite.decodeIntElement(descriptor, 52)
                    local53 = composite.decodeIntElement(descriptor, 53)
                    local54 = composite.decodeIntElement(descriptor, 54)
                    local55 = composite.decodeIntElement(descriptor, 55)
                    local56 = composite.decodeIntElement(descriptor, 56)
                    local57 = composite.decodeBooleanElement(descriptor, 57)
                    local58 = composite.decodeBooleanElement(descriptor, 58)
                    local59 = composite.decodeIntElement(descriptor, 59)
                    local60 = composite.decodeBooleanElement(descriptor, 60)
                    local61 = composite.decodeBooleanElement(descriptor, 61)
                    local62 = composite.decodeBooleanElement(descriptor, 62)
                    local63 = composite.decodeIntElement(descriptor, 63)
                    local64 = composite.decodeSerializableElement(descriptor, 64, IntArraySerializer, null)
                    local65 = composite.decodeSerializableElement(descriptor, 65, IntArraySerializer, null)
                    local66 = composite.decodeIntElement(descriptor, 66)
                    local67 = composite.decodeIntElement(descriptor, 67)
                    local68 = composite.decodeIntElement(descriptor, 68)
                    local69 = composite.decodeStringElement(descriptor, 69)
                    local70 = composite.decodeSerializableElement(
                        descriptor,
                        70,
                        childSerializers[70].value as DeserializationStrategy<Array<String>>,
                        null,
                    )
                    local71 = composite.decodeIntElement(descriptor, 71)
                    local72 = composite.decodeIntElement(descriptor, 72)
                    local73 = composite.decodeIntElement(descriptor, 73)
                    local74 = composite.decodeIntElement(descriptor, 74)
                    // Elements 75, 78 and 79 hold arrays of BuildingData, SiteData and
                    // VillagerData. Each takes its serializer from the childSerializers entry with
                    // the same index.
                    local75 = composite.decodeSerializableElement(
                        descriptor,
                        75,
                        childSerializers[75].value as DeserializationStrategy<Array<BuildingData>>,
                        null,
                    )
                    local76 = composite.decodeIntElement(descriptor, 76)
                    local77 = composite.decodeSerializableElement(descriptor, 77, IntArraySerializer, null)
                    local78 = composite.decodeSerializableElement(
                        descriptor,
                        78,
                        childSerializers[78].value as DeserializationStrategy<Array<SiteData>>,
                        null,
                    )
                    local79 = composite.decodeSerializableElement(
                        descriptor,
                        79,
                        childSerializers[79].value as DeserializationStrategy<Array<VillagerData>>,
                        null,
                    )
                    local80 = composite.decodeSerializableElement(descriptor, 80, FloatArraySerializer, null)
                    // The sequential path reads every element from 0 to 80, so the first two masks
                    // have all 32 bits set, which is -1 as an Int.
                    seen0 = -1
                    seen1 = -1
                    // Elements 64 to 80 make 17 bits in the third mask, so it is 0x0001FFFF (2^17
                    // - 1 = 131071) rather than -1. Bits 17 to 31 stay clear because no element
                    // maps to them.
                    seen2 = 0x0001FFFF
                } else {
                    // Holds the index reported by decodeElementIndex on each pass of the loop.
                    var index: Int
                    // All masks start at zero, so only elements actually decoded in the loop get a
                    // bit.
                    seen0 = 0
                    seen1 = 0
                    seen2 = 0
                    // These zero, false and null starting values are kept only for elements the
                    // input leaves out. Kotlin needs every local definitely assigned before the
                    // constructor call, and a clear bit in the masks marks such an element as not
                    // read.
                    local0 = 0
                    local1 = null
                    local2 = 0
                    local3 = 0
                    local4 = null
                    local5 = null
                    local6 = 0
                    local7 = 0
                    local8 = 0
                    local9 = 0L
                    local10 = 0
                    local11 = 0
                    local12 = 0
                    local13 = null
                    local14 = 0
                    local15 = 0
                    local16 = 0
                    local17 = 0
                    local18 = 0
                    local19 = 0
                    local20 = 0
                    local21 = 0
                    local22 = 0
                    local23 = 0
                    local24 = 0
                    local25 = false
                    local26 = null
                    local27 = 0
                    local28 = 0
                    local29 = null
                    local30 = false
                    local31 = false
                    local32 = false
                    local33 = null
                    local34 = null
                    local35 = null
                    local36 = null
                    local37 = null
                    local38 = 0
                    local39 = null
                    local40 = 0
                    local41 = 0
                    local42 = 0
                    local43 = 0
                    local44 = 0.0f
                    local45 = 0
                    local46 = 0.0f
                    local47 = null
                    local48 = null
                    local49 = null
                    local50 = 0
                    local51 = 0.0f
                    local52 = 0
                    local53 = 0
                    local54 = 0
                    local55 = 0
                    local56 = 0
                    local57 = false
                    local58 = false
                    local59 = 0
                    local60 = false
                    local61 = false
                    local62 = false
                    local63 = 0
                    local64 = null
                    local65 = null
                    local66 = 0
                    local67 = 0
                    local68 = 0
                    local69 = null
                    local70 = null
                    local71 = 0
                    local72 = 0
                    local73 = 0
                    local74 = 0
                    local75 = null
                    local76 = 0
                    local77 = null
                    local78 = null
                    local79 = null
                    local80 = null
                    // Loops until decodeElementIndex reports -1. In this path elements may arrive
                    // in any order and some may be missing altogether.
                    var done = false
                    while (!done) {
                        // Returns the index of the next element present in the input, in whatever
                        // order the format supplies them, or -1 when the structure has no more
                        // elements.
                        index = composite.decodeElementIndex(descriptor)
                        when (index) {
                            -1 -> {
                                // -1 marks the end of the structure. At this point the masks
                                // record exactly which elements were seen.
                                done = true
                            }

                            0 -> {
                                // A repeated index overwrites the earlier primitive value, and
                                // setting the bit again changes nothing.
                                local0 = composite.decodeIntElement(descriptor, 0)
                                // Element n sets bit (n mod 32) of mask n / 32. For example,
                                // element 13 sets 0x2000 in the first mask, and element 45 sets
                                // 0x2000 in the second, since 45 - 32 = 13.
                                seen0 = seen0 or 1
                            }

                            1 -> {
                                local1 = composite.decodeStringElement(descriptor, 1)
                                seen0 = seen0 or 0x00000002
                            }

                            2 -> {
                                local2 = composite.decodeIntElement(descriptor, 2)
                                seen0 = seen0 or 0x00000004
                            }

                            3 -> {
                                local3 = composite.decodeIntElement(descriptor, 3)
                                seen0 = seen0 or 0x00000008
                            }

                            4 -> {
                                local4 = composite.decodeStringElement(descriptor, 4)
                                seen0 = seen0 or 0x00000010
                            }

                            5 -> {
                                // The value read so far is passed as the previous value, so if the
                                // input repeats this element the decoder receives the earlier
                                // array. The sequential path passes null because each element
                                // arrives only once there.
                                local5 = composite.decodeSerializableElement(
                                    descriptor,
                                    5,
                                    IntArraySerializer,
                                    local5,
                                )
                                seen0 = seen0 or 0x00000020
                            }

                            6 -> {
                                local6 = composite.decodeIntElement(descriptor, 6)
                                seen0 = seen0 or 0x00000040
                            }

                            7 -> {
                                local7 = composite.decodeIntElement(descriptor, 7)
                                seen0 = seen0 or 0x00000080
                            }

                            8 -> {
                                local8 = composite.decodeIntElement(descriptor, 8)
                                seen0 = seen0 or 0x00000100
                            }

                            9 -> {
                                local9 = composite.decodeLongElement(descriptor, 9)
                                seen0 = seen0 or 0x00000200
                            }

                            10 -> {
                                local10 = composite.decodeIntElement(descriptor, 10)
                                seen0 = seen0 or 0x00000400
                            }

                            11 -> {
                                local11 = composite.decodeIntElement(descriptor, 11)
                                seen0 = seen0 or 0x00000800
                            }

                            12 -> {
                                local12 = composite.decodeIntElement(descriptor, 12)
                                seen0 = seen0 or 0x00001000
                            }

                            13 -> {
                                local13 = composite.decodeSerializableElement(
                                    descriptor,
                                    13,
                                    IntArraySerializer,
                                    local13,
                                )
                                seen0 = seen0 or 0x00002000
                            }

                            14 -> {
                                local14 = composite.decodeIntElement(descriptor, 14)
                                seen0 = seen0 or 0x00004000
                            }

                            15 -> {
                                local15 = composite.decodeIntElement(descriptor, 15)
                                seen0 = seen0 or 0x00008000
                            }

                            16 -> {
                                local16 = composite.decodeIntElement(descriptor, 16)
                                seen0 = seen0 or 0x00010000
                            }

                            17 -> {
                                local17 = composite.decodeIntElement(descriptor, 17)
                                seen0 = seen0 or 0x00020000
                            }

                            18 -> {
                                local18 = composite.decodeIntElement(descriptor, 18)
                                seen0 = seen0 or 0x00040000
                            }

                            19 -> {
                                local19 = composite.decodeIntElement(descriptor, 19)
                                seen0 = seen0 or 0x00080000
                            }

                            20 -> {
                                local20 = composite.decodeIntElement(descriptor, 20)
                                seen0 = seen0 or 0x00100000
                            }

                            21 -> {
                                local21 = composite.decodeIntElement(descriptor, 21)
                                seen0 = seen0 or 0x00200000
                            }

                            22 -> {
                                local22 = composite.decodeIntElement(descriptor, 22)
                                seen0 = seen0 or 0x00400000
                            }

                            23 -> {
                                local23 = composite.decodeIntElement(descriptor, 23)
                                seen0 = seen0 or 0x00800000
                            }

                            24 -> {
                                local24 = composite.decodeIntElement(descriptor, 24)
                                seen0 = seen0 or 0x01000000
                            }

                            25 -> {
                                local25 = composite.decodeBooleanElement(descriptor, 25)
                                seen0 = seen0 or 0x02000000
                            }

                            26 -> {
                                local26 = composite.decodeSerializableElement(
                                    descriptor,
                                    26,
                                    IntArraySerializer,
                                    local26,
                                )
                                seen0 = seen0 or 0x04000000
                            }

                            27 -> {
                                local27 = composite.decodeIntElement(descriptor, 27)
                                seen0 = seen0 or 0x08000000
                            }

                            28 -> {
                                local28 = composite.decodeIntElement(descriptor, 28)
                                seen0 = seen0 or 0x10000000
                            }

                            29 -> {
                                local29 = composite.decodeSerializableElement(
                                    descriptor,
                                    29,
                                    childSerializers[29].value as DeserializationStrategy<Array<String>>,
                                    local29,
                                )
                                seen0 = seen0 or 0x20000000
                            }

                            30 -> {
                                local30 = composite.decodeBooleanElement(descriptor, 30)
                                seen0 = seen0 or 0x40000000
                            }

                            31 -> {
                                local31 = composite.decodeBooleanElement(descriptor, 31)
                                // Bit 31 is written as Int.MIN_VALUE because the literal
                                // 0x80000000 does not fit in an Int and Kotlin would type it as
                                // Long. Both have the same bit pattern.
                                seen0 = seen0 or Int.MIN_VALUE
                            }

                            32 -> {
                                local32 = composite.decodeBooleanElement(descriptor, 32)
                                // Element 32 starts the second mask at bit 0. Elements 32 to 63
                                // are recorded here.
                                seen1 = seen1 or 0x00000001
                            }

                            33 -> {
                                local33 = composite.decodeSerializableElement(
                                    descriptor,
                                    33,
                                    childSerializers[33].value as DeserializationStrategy<Array<String>>,
                                    local33,
                                )
                                seen1 = seen1 or 0x00000002
                            }

                            34 -> {
                                local34 = composite.decodeSerializableElement(
                                    descriptor,
                                    34,
                                    IntArraySerializer,
                                    local34,
                                )
                                seen1 = seen1 or 0x00000004
                            }

                            35 -> {
                                local35 = composite.decodeSerializableElement(
                                    descriptor,
                                    35,
                                    IntArraySerializer,
                                    local35,
                                )
                                seen1 = seen1 or 0x00000008
                            }

                            36 -> {
                                local36 = composite.decodeSerializableElement(
                                    descriptor,
                                    36,
                                    FloatArraySerializer,
                                    local36,
                                )
                                seen1 = seen1 or 0x00000010
                            }

                            37 -> {
                                local37 = composite.decodeStringElement(descriptor, 37)
                                seen1 = seen1 or 0x00000020
                            }

                            38 -> {
                                local38 = composite.decodeIntElement(descriptor, 38)
                                seen1 = seen1 or 0x00000040
                            }

                            39 -> {
                                local39 = composite.decodeStringElement(descriptor, 39)
                                seen1 = seen1 or 0x00000080
                            }

                            40 -> {
                                local40 = composite.decodeIntElement(descriptor, 40)
                                seen1 = seen1 or 0x00000100
                            }

                            41 -> {
                                local41 = composite.decodeIntElement(descriptor, 41)
                                seen1 = seen1 or 0x00000200
                            }

                            42 -> {
                                local42 = composite.decodeIntElement(descriptor, 42)
                                seen1 = seen1 or 0x00000400
                            }

                            43 -> {
                                local43 = composite.decodeIntElement(descriptor, 43)
                                seen1 = seen1 or 0x00000800
                            }

                            44 -> {
                                local44 = composite.decodeFloatElement(descriptor, 44)
                                seen1 = seen1 or 0x00001000
                            }

                            45 -> {
                                local45 = composite.decodeIntElement(descriptor, 45)
                                seen1 = seen1 or 0x00002000
                            }

                            46 -> {
                                local46 = composite.decodeFloatElement(descriptor, 46)
                                seen1 = seen1 or 0x00004000
                            }

                            47 -> {
                                local47 = composite.decodeStringElement(descriptor, 47)
                                seen1 = seen1 or 0x00008000
                            }

                            48 -> {
                                local48 = composite.decodeSerializableElement(
                                    descriptor,
                                    48,
                                    IntArraySerializer,
                                    local48,
                                )
                                seen1 = seen1 or 0x00010000
                            }

                            49 -> {
                                local49 = composite.decodeSerializableElement(
                                    descriptor,
                                    49,
                                    IntArraySerializer,
                                    local49,
                                )
                                seen1 = seen1 or 0x00020000
                            }

                            50 -> {
                                local50 = composite.decodeIntElement(descriptor, 50)
                                seen1 = seen1 or 0x00040000
                            }

                            51 -> {
                                local51 = composite.decodeFloatElement(descriptor, 51)
                                seen1 = seen1 or 0x00080000
                            }

                            52 -> {
                                local52 = composite.decodeIntElement(descriptor, 52)
                                seen1 = seen1 or 0x00100000
                            }

                            53 -> {
                                local53 = composite.decodeIntElement(descriptor, 53)
                                seen1 = seen1 or 0x00200000
                            }

                            54 -> {
                                local54 = composite.decodeIntElement(descriptor, 54)
                                seen1 = seen1 or 0x00400000
                            }

                            55 -> {
                                local55 = composite.decodeIntElement(descriptor, 55)
                                seen1 = seen1 or 0x00800000
                            }

                            56 -> {
                                local56 = composite.decodeIntElement(descriptor, 56)
                                seen1 = seen1 or 0x01000000
                            }

                            57 -> {
                                local57 = composite.decodeBooleanElement(descriptor, 57)
                                seen1 = seen1 or 0x02000000
                            }

                            58 -> {
                                local58 = composite.decodeBooleanElement(descriptor, 58)
                                seen1 = seen1 or 0x04000000
                            }

                            59 -> {
                                local59 = composite.decodeIntElement(descriptor, 59)
                                seen1 = seen1 or 0x08000000
                            }

                            60 -> {
                                local60 = composite.decodeBooleanElement(descriptor, 60)
                                seen1 = seen1 or 0x10000000
                            }

                            61 -> {
                                local61 = composite.decodeBooleanElement(descriptor, 61)
                                seen1 = seen1 or 0x20000000
                            }

                            62 -> {
                                local62 = composite.decodeBooleanElement(descriptor, 62)
                                seen1 = seen1 or 0x40000000
                            }

                            63 -> {
                                local63 = composite.decodeIntElement(descriptor, 63)
                                seen1 = seen1 or Int.MIN_VALUE
                            }

                            64 -> {
                                local64 = composite.decodeSerializableElement(
                                    descriptor,
                                    64,
                                    IntArraySerializer,
                                    local64,
                                )
                                // Element 64 starts the third mask at bit 0. Elements 64 to 80 are
                                // recorded here.
                                seen2 = seen2 or 0x00000001
                            }

                            65 -> {
                                local65 = composite.decodeSerializableElement(
                                    descriptor,
                                    65,
                                    IntArraySerializer,
                                    local65,
                                )
                                seen2 = seen2 or 0x00000002
                            }

                            66 -> {
                                local66 = composite.decodeIntElement(descriptor, 66)
                                seen2 = seen2 or 0x00000004
                            }

                            67 -> {
                                local67 = composite.decodeIntElement(descriptor, 67)
                                seen2 = seen2 or 0x00000008
                            }

                            68 -> {
                                local68 = composite.decodeIntElement(descriptor, 68)
                                seen2 = seen2 or 0x00000010
                            }

                            69 -> {
                                local69 = composite.decodeStringElement(descriptor, 69)
                                seen2 = seen2 or 0x00000020
                            }

                            70 -> {
                                local70 = composite.decodeSerializableElement(
                                    descriptor,
                                    70,
                                    childSerializers[70].value as DeserializationStrategy<Array<String>>,
                                    local70,
                                )
                                seen2 = seen2 or 0x00000040
                            }

                            71 -> {
                                local71 = composite.decodeIntElement(descriptor, 71)
                                seen2 = seen2 or 0x00000080
                            }

                            72 -> {
                                local72 = composite.decodeIntElement(descriptor, 72)
                                seen2 = seen2 or 0x00000100
                            }

                            73 -> {
                                local73 = composite.decodeIntElement(descriptor, 73)
                                seen2 = seen2 or 0x00000200
                            }

                            74 -> {
                                local74 = composite.decodeIntElement(descriptor, 74)
                                seen2 = seen2 or 0x00000400
                            }

                            75 -> {
                                local75 = composite.decodeSerializableElement(
                                    descriptor,
                                    75,
                                    childSerializers[75].value as DeserializationStrategy<Array<BuildingData>>,
                                    local75,
                                )
                                seen2 = seen2 or 0x00000800
                            }

                            76 -> {
                                local76 = composite.decodeIntElement(descriptor, 76)
                                seen2 = seen2 or 0x00001000
                            }

                            77 -> {
                                local77 = composite.decodeSerializableElement(
                                    descriptor,
                                    77,
                                    IntArraySerializer,
                                    local77,
                                )
                                seen2 = seen2 or 0x00002000
                            }

                            78 -> {
                                local78 = composite.decodeSerializableElement(
                                    descriptor,
                                    78,
                                    childSerializers[78].value as DeserializationStrategy<Array<SiteData>>,
                                    local78,
                                )
                                seen2 = seen2 or 0x00004000
                            }

                            79 -> {
                                local79 = composite.decodeSerializableElement(
                                    descriptor,
                                    79,
                                    childSerializers[79].value as DeserializationStrategy<Array<VillagerData>>,
                                    local79,
                                )
                                seen2 = seen2 or 0x00008000
                            }

                            80 -> {
                                local80 = composite.decodeSerializableElement(
                                    descriptor,
                                    80,
                                    FloatArraySerializer,
                                    local80,
                                )
                                seen2 = seen2 or 0x00010000
                            }

                            else -> {
                                // Any index that is neither -1 nor 0 to 80 aborts the whole read.
                                // This includes the negative code a format returns for a name the
                                // descriptor does not know, so an unexpected key fails here unless
                                // the format itself skips it.
                                throw UnknownFieldException(index)
                            }
                        }
                    }
                }
                // Closes the structure opened by beginStructure only after every element has been
                // read. An exception from any decode call, or from the unknown-index branch,
                // leaves the method before this line.
                composite.endStructure(descriptor)
                // The argument order is fixed: the three masks first, then the 81 values in
                // element order, then a final null. The masks let the receiving constructor tell
                // an element that was read from one that kept its 0, false or null start value.
                // Shifting any argument puts a value into the wrong parameter wherever the types
                // happen to match.
                return SaveData(
                    seen0,
                    seen1,
                    seen2,
                    local0,
                    local1,
                    local2,
                    local3,
                    local4,
                    local5,
                    local6,
                    local7,
                    local8,
                    local9,
                    local10,
                    local11,
                    local12,
                    local13,
                    local14,
                    local15,
                    local16,
                    local17,
                    local18,
                    local19,
                    local20,
                    local21,
                    local22,
                    local23,
                    local24,
                    local25,
                    local26,
                    local27,
                    local28,
                    local29,
                    local30,
                    local31,
                    local32,
                    local33,
                    local34,
                    local35,
                    local36,
                    local37,
                    local38,
                    local39,
                    local40,
                    local41,
                    local42,
                    local43,
                    local44,
                    local45,
                    local46,
                    local47,
                    local48,
                    local49,
                    local50,
                    local51,
                    local52,
                    local53,
                    local54,
                    local55,
                    local56,
                    local57,
                    local58,
                    local59,
                    local60,
                    local61,
                    local62,
                    local63,
                    local64,
                    local65,
                    local66,
                    local67,
                    local68,
                    local69,
                    local70,
                    local71,
                    local72,
                    local73,
                    local74,
                    local75,
                    local76,
                    local77,
                    local78,
                    local79,
                    local80,
                    null,
                )
            }
        }
    }
}
