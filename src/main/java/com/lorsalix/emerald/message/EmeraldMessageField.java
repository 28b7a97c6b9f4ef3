/*
 * Holds one named, typed value that may be present or absent, and reduces that value to a fixed
 * Java form for each type code. Values arrive through the constructors, setValue, or the
 * setFieldElement and addFieldElement family. setValue infers a missing type with GetTypeFromValue
 * and then runs checkValidity, which range-checks and converts the value and, on any failure,
 * clears the value and its presence before throwing. Vector fields grow by copying into an array
 * one longer, and getFieldVector turns the stored value into a live Vector that checkValidity
 * later rebuilds into an array. Field-array fields nest other fields, which findField and
 * findSubField search by name, and compareWithSameClass orders fields by name, presence, type and
 * value. Most instance methods are synchronized on the field, but name, isPresent, fType and value
 * are public, so direct writes bypass both locking and validation.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;
import com.lorsalix.util.LoggerDisplay;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * A name/value pair within an {@link EmeraldMessage}.
 * 
 * @see EmeraldMessageFieldTypes
 */
public class EmeraldMessageField extends ComparableBase
        implements EmeraldMessageFieldTypes {
    public static final String version_string =
            "$Id: EmeraldMessageField.java,v 2.9 2007/03/14 14:47:14 devuser Exp $";

    /**
     * Used for name matching in findField and findSubField and as the first sort key in
     * compareWithSameClass. It may be null; a null name sorts before any other name and toString
     * shows it as <no-name>.
     */
    public String name;
    /**
     * Setters in this class derive this from whether value is non-null. checkValidity rejects a
     * present field with a null value (except eTypeNone) and an absent field with a value, so
     * direct writes to this public field must keep the two in step.
     */
    public boolean isPresent;
    /**
     * Type code from EmeraldMessageFieldTypes. It selects the form checkValidity enforces on value
     * and is also the index into PredefinedTypes used by TypeString.
     */
    public byte fType;
    /**
     * Forms after checkValidity: Byte, Short and Integer for the signed char, short and long
     * codes; Short, Integer and Long for the unsigned ones; EmeraldCharArray for a char array;
     * short[], int[], short[], int[] and long[] for the short, long, uchar, ushort and ulong
     * arrays; typed arrays for the rest. Between setFieldElement or getFieldVector and the next
     * validation it may instead be a Vector.
     */
    public Object value; // type should be consistent with fType

    /**
     * Passed as the index to mean append. setFieldElement also appends when the index equals the
     * current length, and it rejects any index below this value.
     */
    public static final int AppendElementIndex = -1;

    /**
     * Create a new generic field, with no value.
     */
    public EmeraldMessageField() {
        // Produces a nameless, typeless, absent field.
        this(null, eTypeNone);
    }

    /**
     * Create a new, non-present generic field with a name.
     * 
     * @param name field name
     */
    public EmeraldMessageField(String name) {
        this(name, eTypeNone);
    }

    /**
     * Create a new, non-present, typed field with a name.
     * 
     * @param name field name
     * @param fType field type
     */
    public EmeraldMessageField(String name, byte fType) {
        // Starts absent with a null value. No validation runs here, so a bad fType is only caught
        // by a later checkValidity.
        this.name = name;
        this.fType = fType;
        this.isPresent = false;
        this.value = null;
    }

    /**
     * Create a new, present, typed, field with a name and value.
     * 
     * @param name field name
     * @param fType field type
     * @param value field value
     * @throws EmeraldException if any field value is invalid
     */
    public EmeraldMessageField(String name, byte fType, Object value)
            throws EmeraldException {
        // Delegating first leaves a consistent absent field. setValue then sets presence, infers
        // the type if fType is eTypeUnknown, and validates; a validation failure propagates out of
        // the constructor.
        this(name, fType);
        setValue(value);
    }

    /**
     * Orders fields by name (null first), then absent before present, then type code, then value.
     * Both fields are validated first, and validation can convert their stored values in place as
     * a side effect. A validation failure clears the failing field and is wrapped in
     * EmeraldRuntimeExceptionInvalidField. A value whose class matches no branch raises
     * EmeraldRuntimeException.
     */
    @Override
    protected int compareWithSameClass(Object o) {
        /*
         * Ensure valid fields; any validity failure is rethrown as a
         * runtime exception.
         */
        try {
            // Catching Throwable wraps runtime failures from checkValidity as well as
            // EmeraldException into the one unchecked exception.
            checkValidity();
        } catch (Throwable ex) {
            throw new EmeraldRuntimeExceptionInvalidField(
                    "checkValidity failure: " + this, ex);
        }
        // A non-EmeraldMessageField argument would fail this cast with ClassCastException.
        EmeraldMessageField that = (EmeraldMessageField)o;
        try {
            that.checkValidity();
        } catch (Throwable ex) {
            throw new EmeraldRuntimeExceptionInvalidField(
                    "checkValidity failure: " + that, ex);
        }

        /*
         * Compare field name.
         */
        if (this.name != that.name) {
            // The reference test skips the string comparison when both names are the same object
            // or both are null. Otherwise a null name sorts before any non-null name.
            if (this.name == null) {
                return -1;
            }
            if (that.name == null) {
                return 1;
            }
            // Case-sensitive lexicographic order via String.compareTo. Equal names fall through to
            // the presence check.
            int retVal = this.name.compareTo(that.name);
            if (retVal != 0) {
                return retVal;
            }
        }

        /*
         * Compare field 'isPresent' status.
         */
        if (this.isPresent != that.isPresent) {
            // An absent field sorts before a present one, whatever their types or values.
            return this.isPresent ? 1 : -1;
        }

        /*
         * Compare field type.
         */
        if (this.fType <= eTypeNone) {
            // Values are not compared when this field's type is eTypeNone or below. The result is
            // 0 if the other field is also typeless, else -1.
            return that.fType <= eTypeNone ? 0 : -1;
        }
        // Different type codes order by their numeric code before any value is examined.
        if (this.fType < that.fType) {
            return -1;
        }
        if (this.fType > that.fType) {
            return 1;
        }

        /*
         * Compare field values.
         */
        if (this.value == null) {
            // A null value sorts first, and two null values are equal.
            return that.value == null ? 0 : -1;
        }
        if (that.value == null) {
            return 1;
        }
        // The codes above eTypeNone up to eTypeDouble are the scalar numeric names in
        // PredefinedTypes, and checkValidity stores each as a Number subclass. One double
        // comparison therefore covers Byte, Short, Integer, Long, Float and Double alike; for
        // example, Short 5 against Short 7 gives -1.
        if (this.fType <= eTypeDouble) {
            /*
             * Both have same type, and must be Number. Convert and compare.
             */
            double this_dbl = ((Number)this.value).doubleValue();
            double that_dbl = ((Number)that.value).doubleValue();
            if (this_dbl < that_dbl) {
                return -1;
            }
            if (this_dbl > that_dbl) {
                return 1;
            }
            return 0;
        } else if (this.value instanceof Comparable) {
            // A Comparable value delegates to its own compareTo. The other field's value is passed
            // uncast, so it must be acceptable to that compareTo.
            Comparable comp = (Comparable)this.value;
            return comp.compareTo(that.value);
        } else if (this.value instanceof Object[]) {
            // Object arrays compare shorter-first, then element by element, and each element must
            // implement Comparable. For example, [a, b] sorts before [a, b, c] without looking at
            // elements, and [a, c] sorts after [a, b] because index 1 decides.
            Object[] this_vec = (Object[])this.value;
            Object[] that_vec = (Object[])that.value;

            /*
             * First compare lengths...then compare each element.
             */
            if (this_vec.length < that_vec.length) {
                return -1;
            }
            if (this_vec.length > that_vec.length) {
                return 1;
            }
            for (int i = 0; i < this_vec.length; i++) {
                Comparable comp = (Comparable)this_vec[i];
                int chkVal = comp.compareTo(that_vec[i]);
                if (chkVal != 0) {
                    return chkVal;
                }
            }
        } else if (this.value instanceof short[]) {
            // Each primitive array type follows the same rule: length first, then the first
            // differing element decides. Equal arrays leave the branch and reach the final return
            // 0.
            short[] this_vec = (short[])this.value;
            short[] that_vec = (short[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            }
            if (this_vec.length > that_vec.length) {
                return 1;
            }
            for (int i = 0; i < this_vec.length; i++) {
                if (this_vec[i] < that_vec[i]) {
                    return -1;
                }
                if (this_vec[i] > that_vec[i]) {
                    return 1;
                }
            }
        } else if (this.value instanceof int[]) {
            int[] this_vec = (int[])this.value;
            int[] that_vec = (int[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            }
            if (this_vec.length > that_vec.length) {
                return 1;
            }
            for (int i = 0; i < this_vec.length; i++) {
                if (this_vec[i] < that_vec[i]) {
                    return -1;
                }
                if (this_vec[i] > that_vec[i]) {
                    return 1;
                }
            }
        } else if (this.value instanceof long[]) {
            long[] this_vec = (long[])this.value;
            long[] that_vec = (long[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            }
            if (this_vec.length > that_vec.length) {
                return 1;
            }
            for (int i = 0; i < this_vec.length; i++) {
                if (this_vec[i] < that_vec[i]) {
                    return -1;
                }
                if (this_vec[i] > that_vec[i]) {
                    return 1;
                }
            }
        } else if (this.value instanceof float[]) {
            // With < and >, a NaN element is neither smaller nor larger, so a NaN position never
            // decides the order.
            float[] this_vec = (float[])this.value;
            float[] that_vec = (float[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            }
            if (this_vec.length > that_vec.length) {
                return 1;
            }
            for (int i = 0; i < this_vec.length; i++) {
                if (this_vec[i] < that_vec[i]) {
                    return -1;
                }
                if (this_vec[i] > that_vec[i]) {
                    return 1;
                }
            }
        } else if (this.value instanceof double[]) {
            double[] this_vec = (double[])this.value;
            double[] that_vec = (double[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            }
            if (this_vec.length > that_vec.length) {
                return 1;
            }
            for (int i = 0; i < this_vec.length; i++) {
                if (this_vec[i] < that_vec[i]) {
                    return -1;
                }
                if (this_vec[i] > that_vec[i]) {
                    return 1;
                }
            }
        } else {
            // Reached for values that are neither Comparable nor a handled array, such as a byte[]
            // or a Vector. value cannot be null here because null values returned earlier.
            throw new EmeraldRuntimeException("Unexpected value: "
                    + this.value.getClass().getName()
                    + ": " + this.value);
        }
        // Reached only after an array branch found equal lengths and equal elements.
        return 0;
    }

    /**
     * Return a deep copy of this object.
     * 
     * @return a deep copy
     * @throws EmeraldException on deep copy failures
     */
    public EmeraldMessageField deepCopy() throws EmeraldException {
        // The copy starts absent with the same name and type, and presence is set only when a
        // value is copied. A field whose value is null therefore copies as absent, even if its
        // isPresent flag was true.
        EmeraldMessageField emf = new EmeraldMessageField(this.name, this.fType);
        if (this.value != null) {

            /*
             * Deep copy value(s).
             */
            if (this.fType == eTypeFieldArray) {
                // Field arrays copy recursively, so each nested field gets its own deepCopy and
                // changes to the copy's children never reach the original. A List source becomes a
                // Vector and an array source becomes an EmeraldMessageField[]. A non-field element
                // raises ClassCastException and a null element raises NullPointerException.
                if (this.value instanceof List) {
                    List l1 = (List)this.value;
                    int l1_len = l1.size();
                    Vector<EmeraldMessageField> v2 =
                            new Vector<EmeraldMessageField>(l1_len);
                    for (int i = 0; i < l1_len; i++) {
                        EmeraldMessageField sub_emf =
                                (EmeraldMessageField)l1.get(i);
                        v2.add(sub_emf.deepCopy());
                    }
                    emf.value = v2;
                } else if (this.value instanceof Object[]) {
                    Object[] o1 = (Object[])this.value;
                    EmeraldMessageField[] o2 = new EmeraldMessageField[o1.length];
                    for (int i = 0; i < o1.length; i++) {
                        EmeraldMessageField sub_emf =
                                (EmeraldMessageField)o1[i];
                        o2[i] = sub_emf.deepCopy();
                    }
                    emf.value = o2;
                } else {
                    throw new EmeraldExceptionNotSupported(
                            "deepCopy of field-array value: "
                                    + this.value);
                }
            } else if (this.fType >= eTypeFirstArray
                    && this.fType < eTypeFirstDynamic) {
                // Other vector types copy only the container. A Collection becomes a new Vector
                // holding the same element objects, and an Object[] gets a new array of the same
                // references, so object elements are shared with the original. Primitive arrays
                // are copied element by element.
                if (this.value instanceof Collection) {
                    emf.value = new Vector<Object>((Collection)this.value);
                } else if (this.value instanceof Object[]) {
                    Object[] o1 = (Object[])this.value;
                    Object[] o2 = new Object[o1.length];
                    for (int i = 0; i < o1.length; i++) {
                        o2[i] = o1[i];
                    }
                    emf.value = o2;
                } else if (this.value instanceof EmeraldCharArray) {
                    /*
                     * Shared rather than copied.
                     */
                    emf.value = this.value;
                } else if (this.value instanceof byte[]) {
                    byte[] a1 = (byte[])this.value;
                    byte[] a2 = new byte[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof short[]) {
                    short[] a1 = (short[])this.value;
                    short[] a2 = new short[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof int[]) {
                    int[] a1 = (int[])this.value;
                    int[] a2 = new int[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof long[]) {
                    long[] a1 = (long[])this.value;
                    long[] a2 = new long[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof float[]) {
                    float[] a1 = (float[])this.value;
                    float[] a2 = new float[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof double[]) {
                    double[] a1 = (double[])this.value;
                    double[] a2 = new double[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else {
                    throw new EmeraldExceptionNotSupported(
                            "deepCopy of " + typeString() + " value: "
                                    + this.value);
                }
            } else {
                // Scalar values are shared by reference between the original and the copy.
                emf.value = this.value;
            }

            /*
             * Set presence relative to copied value.
             */
            emf.isPresent = (emf.value != null);
        }
        return emf;
    }

    /**
     * Set a new value for this field.
     * 
     * @param value field value
     * @throws EmeraldException if any field value is invalid
     */
    synchronized public void setValue(Object value) throws EmeraldException {
        // Presence follows the argument, so null makes the field absent and skips type inference.
        // An eTypeUnknown field takes its type from the first non-null value it is given.
        isPresent = (value != null);
        this.value = value;
        if (fType == eTypeUnknown && value != null) {
            fType = GetTypeFromValue(value);
        }
        // Runs after both value and type are set because validation both converts the value and,
        // on failure, clears value and isPresent before throwing. A failed call therefore leaves
        // the field absent rather than holding its old value.
        checkValidity();
    }

    /**
     * Determine field type from value.
     * 
     * @param value a field value
     * @return field type implied by value, or -1 if none
     */
    public static byte GetTypeFromValue(Object value) {
        // Returns eTypeUnknown for null and for any class not recognised below, including a List
        // in which no element yields a code.
        if (value == null) {
            return eTypeUnknown;
        }
        byte retVal = eTypeUnknown;
        // Float and Double are tested before the generic Number branch so they are never mapped to
        // integer types.
        if (value instanceof Float) {
            retVal = eTypeFloat;
        } else if (value instanceof Double) {
            retVal = eTypeDouble;
        } else if (value instanceof Number) {
            // An integer gets the smallest type that holds it, preferring unsigned types for
            // non-negative values: 255 gives 4, 256 gives 5, 70000 gives 6, -1 gives 1, -200 gives
            // 2 and -40000 gives 3.
            long long_value = ((Number)value).longValue();
            /*
             * Get as small as possible.
             */
            if (long_value >= 0) {
                // Non-negative integers always get unsigned codes, even when a signed type would
                // fit. A long above API_ULONG_MAX still maps to eTypeUlong and is then rejected by
                // checkValidity. Other Number classes such as BigDecimal are truncated by
                // longValue before sizing.
                if (long_value <= API_UCHAR_MAX) {
                    retVal = eTypeUchar;
                } else if (long_value <= API_USHORT_MAX) {
                    retVal = eTypeUshort;
                } else {
                    retVal = eTypeUlong;
                }
            } else {
                if (long_value >= API_CHAR_MIN) {
                    retVal = eTypeChar;
                } else if (long_value >= API_SHORT_MIN) {
                    retVal = eTypeShort;
                } else {
                    retVal = eTypeLong;
                }
            }
        } else if (value instanceof EmeraldTimeStamp
                || value instanceof Date) {
            // java.util.Date is classed as a time stamp alongside EmeraldTimeStamp; the conversion
            // itself happens later in checkValidity.
            retVal = eTypeTimeStamp;
        } else if (value instanceof EmeraldIPAddr
                             || value instanceof InetAddress) {
            // InetAddress shares the IP address code with EmeraldIPAddr; checkValidity wraps it
            // through the EmeraldIPAddr constructor.
            retVal = eTypeIPAddr;
        } else if (value instanceof EmeraldEtherAddr) {
            retVal = eTypeEthernetAddr;
        } else if (value instanceof EmeraldMessageField[]) {
            retVal = eTypeFieldArray;
        } else if (value instanceof byte[]
                             || value instanceof String
                             || value instanceof EmeraldCharArray) {
            // byte[], String and EmeraldCharArray all mean a single character array. checkValidity
            // wraps the first two in an EmeraldCharArray.
            retVal = eTypeCharArray;
        } else if (value instanceof short[]) {
            retVal = eTypeShortArray;
        } else if (value instanceof int[]
                             || value instanceof long[]) {
            // int[] and long[] both map to eTypeLongArray, whose stored form is int[]. A long[] is
            // narrowed later, element by element, and fails if any element exceeds the int range.
            retVal = eTypeLongArray;
        } else if (value instanceof float[]) {
            retVal = eTypeFloatArray;
        } else if (value instanceof double[]) {
            retVal = eTypeDoubleArray;
        } else if (value instanceof EmeraldTimeStamp[]
                             || value instanceof Date[]) {
            retVal = eTypeTimeStampArray;
        } else if (value instanceof EmeraldIPAddr[]
                             || value instanceof InetAddress[]) {
            retVal = eTypeIPAddrArray;
        } else if (value instanceof EmeraldEtherAddr[]) {
            retVal = eTypeEthernetAddrArray;
        } else if (value instanceof EmeraldCharArray[]) {
            retVal = eTypeMsgStringArray;
        } else if (value instanceof List) {
            // The list is typed by its first element that yields a usable code. Null elements,
            // elements that are themselves arrays, and unrecognised elements are skipped. A nested
            // List stops the scan with eTypeUnknown, a field element gives eTypeFieldArray, and a
            // char-array element gives eTypeMsgStringArray. Later elements are not consulted, so
            // in [1, 70000] only 1 sets the type, and checkValidity then checks 70000 against that
            // narrower range.
            List list = (List)value;
            for (int i = 0; i < list.size(); i++) {
                Object element = list.get(i);
                if (element == null) {
                    continue;
                }
                if (element instanceof EmeraldMessageField) {
                    retVal = eTypeFieldArray;
                    break;
                }
                if (element instanceof List) {
                    break;
                }
                retVal = GetTypeFromValue(element);
                if (retVal == eTypeCharArray) {
                    retVal = eTypeMsgStringArray;
                } else if (retVal >= eTypeFirstArray) {
                    retVal = eTypeUnknown;
                } else if (retVal != eTypeUnknown) {
                    // This relies on each array code sitting eTypeFirstArray above its scalar
                    // code, the same spacing the names in PredefinedTypes have. For example, a
                    // Float element yields the FloatArray code and a Date element the
                    // TimeStampArray code.
                    retVal += eTypeFirstArray;
                }
                /*
                 * Set 'retVal' to final type for field vector.
                 */
                if (retVal != eTypeUnknown) {
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Set a new value for this field.
     * 
     * @param fType field type
     * @param value field value
     * @throws EmeraldException if any field value is invalid
     */
    synchronized public void setValue(byte fType, Object value)
            throws EmeraldException {
        // Codes from eTypeNone through eTypeFirstDynamic replace the current type. eTypeUnknown
        // keeps the current type, so the value's class decides only if the field was still
        // untyped. Any other code throws EmeraldExceptionBadType before the field changes.
        if (fType >= eTypeNone && fType <= eTypeFirstDynamic) {
            this.fType = fType;
        } else if (fType != eTypeUnknown) {
            throw new EmeraldExceptionBadType("setValue()", name, fType);
        }
        setValue(value);
    }

    /**
     * Add a field-vector element, for fields with vector types.
     * 
     * @param element field vector element to add
     * @throws EmeraldException if field type incorrect or argument is invalid
     */
    synchronized public void addFieldElement(Object element)
            throws EmeraldException {
        // Appending is setFieldElement with AppendElementIndex, so it shares all of that method's
        // type checks and conversions.
        setFieldElement(AppendElementIndex, element);
    }

    /**
     * Set a field-vector element, for fields with vector types.
     * 
     * @param index field vector element index to set value.
     * @param element field vector element to set
     * @throws EmeraldException if field type incorrect or argument is invalid
     */
    synchronized public void setFieldElement(int index, Object element)
            throws EmeraldException {
        // Only vector codes, from eTypeFirstArray up to but not including eTypeFirstDynamic,
        // accept elements. Scalar fields throw EmeraldExceptionNotVector.
        if (fType < eTypeFirstArray || fType >= eTypeFirstDynamic) {
            throw new EmeraldExceptionNotVector("setFieldElement", name);
        }
        // Rejects indexes below AppendElementIndex. elementIndex and elementCast always throw, so
        // code after each call runs only when its check passed.
        if (index < AppendElementIndex && index != AppendElementIndex) {
            elementIndex("Invalid index", index);
        }
        // Every branch uses the same index rule. An absent value accepts only index 0 or an append
        // and becomes a one-element array. Otherwise an index equal to the length, or a negative
        // one, appends by copying into an array one longer; a smaller index overwrites in place; a
        // larger one throws. For example, with length 3, index 3 or -1 gives length 4, index 1
        // replaces, and index 5 throws.
        if (fType == eTypeFieldArray) {
            if (!(element instanceof EmeraldMessageField)) {
                elementCast("Unknown element class", index, element);
            }
            EmeraldMessageField emf = (EmeraldMessageField)element;
            // Nested fields are validated before insertion. A failure clears that nested field and
            // throws, leaving this field unchanged.
            emf.checkValidity();
            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                EmeraldMessageField[] emfVec = new EmeraldMessageField[1];
                emfVec[0] = emf;
                value = emfVec;
                // Presence is set here directly because this path does not go through setValue.
                isPresent = (value != null);
                return;
            }
            // A value of another shape, such as a Vector, skips this block and is handled by the
            // Vector path at the end of the method.
            if (value instanceof EmeraldMessageField[]) {
                EmeraldMessageField[] emfVec = (EmeraldMessageField[])value;
                if (index > emfVec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= emfVec.length) {
                    EmeraldMessageField[] newVec =
                            new EmeraldMessageField[emfVec.length + 1];
                    for (int i = 0; i < emfVec.length; i++) {
                        newVec[i] = emfVec[i];
                    }
                    newVec[emfVec.length] = emf;
                    value = newVec;
                } else {
                    // Overwriting writes into the existing array, so any caller already holding
                    // that array sees the new element.
                    emfVec[index] = emf;
                }
                return;
            }
        } else if (fType == eTypeCharArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            // Numeric elements are reduced to a long with longValue, so a Double 3.9 becomes 3.
            // The helper then range-checks the long and returns false when the stored value is not
            // its primitive array.
            long lval = ((Number)element).longValue();
            if (setElement_CharArray(index, lval)) {
                return;
            }
        } else if (fType == eTypeShortArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            long lval = ((Number)element).longValue();
            if (setElement_ShortArray(index, lval)) {
                return;
            }
        } else if (fType == eTypeLongArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            long lval = ((Number)element).longValue();
            if (setElement_LongArray(index, lval)) {
                return;
            }
        } else if (fType == eTypeUcharArray) {
            // Unsigned char arrays are stored as short[] and their helper rejects negative values.
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            long lval = ((Number)element).longValue();
            if (setElement_UcharArray(index, lval)) {
                return;
            }
        } else if (fType == eTypeUshortArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            long lval = ((Number)element).longValue();
            if (setElement_UshortArray(index, lval)) {
                return;
            }
        } else if (fType == eTypeUlongArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            long lval = ((Number)element).longValue();
            if (setElement_UlongArray(index, lval)) {
                return;
            }
        } else if (fType == eTypeFloatArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            // Float arrays have no range check. The number is narrowed with floatValue, so a
            // double beyond float range becomes infinity.
            float fval = ((Number)element).floatValue();
            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                float[] newVec = new float[1];
                newVec[0] = fval;
                value = newVec;
                isPresent = (value != null);
                return;
            }
            if (value instanceof float[]) {
                float[] fvec = (float[])value;
                if (index > fvec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= fvec.length) {
                    float[] newVec = new float[fvec.length + 1];
                    for (int i = 0; i < fvec.length; i++) {
                        newVec[i] = fvec[i];
                    }
                    newVec[fvec.length] = fval;
                    value = newVec;
                } else {
                    fvec[index] = fval;
                }
                return;
            }
        } else if (fType == eTypeDoubleArray) {
            if (!(element instanceof Number)) {
                elementCast("Unknown element class", index, element);
            }
            double dval = ((Number)element).doubleValue();
            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                double[] newVec = new double[1];
                newVec[0] = dval;
                value = newVec;
                isPresent = (value != null);
                return;
            }
            if (value instanceof double[]) {
                double[] dvec = (double[])value;
                if (index > dvec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= dvec.length) {
                    double[] newVec = new double[dvec.length + 1];
                    for (int i = 0; i < dvec.length; i++) {
                        newVec[i] = dvec[i];
                    }
                    newVec[dvec.length] = dval;
                    value = newVec;
                } else {
                    dvec[index] = dval;
                }
                return;
            }
        } else if (fType == eTypeTimeStampArray) {
            // Conversion happens before the index check. A null result from
            // EmeraldTimeStamp.Convert means the element cannot be taken as a time stamp.
            EmeraldTimeStamp ets = EmeraldTimeStamp.Convert(element);
            if (ets == null) {
                elementCast("Unable to convert", index, element);
            }
            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                EmeraldTimeStamp[] newVec = new EmeraldTimeStamp[1];
                newVec[0] = ets;
                value = newVec;
                isPresent = (value != null);
                return;
            }
            if (value instanceof EmeraldTimeStamp[]) {
                EmeraldTimeStamp[] etsvec = (EmeraldTimeStamp[])value;
                if (index > etsvec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= etsvec.length) {
                    EmeraldTimeStamp[] newVec =
                            new EmeraldTimeStamp[etsvec.length + 1];
                    for (int i = 0; i < etsvec.length; i++) {
                        newVec[i] = etsvec[i];
                    }
                    newVec[etsvec.length] = ets;
                    value = newVec;
                } else {
                    etsvec[index] = ets;
                }
                return;
            }
        } else if (fType == eTypeIPAddrArray) {
            // Any element that is not an EmeraldIPAddr is passed to the EmeraldIPAddr constructor,
            // which decides what it accepts; no elementCast check is made here.
            if (!(element instanceof EmeraldIPAddr)) {
                element = new EmeraldIPAddr(element);
            }
            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                EmeraldIPAddr[] newVec = new EmeraldIPAddr[1];
                newVec[0] = (EmeraldIPAddr)element;
                value = newVec;
                isPresent = (value != null);
                return;
            }
            if (value instanceof EmeraldIPAddr[]) {
                EmeraldIPAddr[] ipvec = (EmeraldIPAddr[])value;
                if (index > ipvec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= ipvec.length) {
                    EmeraldIPAddr[] newVec =
                            new EmeraldIPAddr[ipvec.length + 1];
                    for (int i = 0; i < ipvec.length; i++) {
                        newVec[i] = ipvec[i];
                    }
                    newVec[ipvec.length] = (EmeraldIPAddr)element;
                    value = newVec;
                } else {
                    ipvec[index] = (EmeraldIPAddr)element;
                }
                return;
            }
        } else if (fType == eTypeEthernetAddrArray) {
            // Ethernet addresses are never converted; only EmeraldEtherAddr instances are
            // accepted.
            if (!(element instanceof EmeraldEtherAddr)) {
                elementCast("Unknown element class", index, element);
            }
            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                EmeraldEtherAddr[] newVec = new EmeraldEtherAddr[1];
                newVec[0] = (EmeraldEtherAddr)element;
                value = newVec;
                isPresent = (value != null);
                return;
            }
            if (value instanceof EmeraldEtherAddr[]) {
                EmeraldEtherAddr[] ethvec = (EmeraldEtherAddr[])value;
                if (index > ethvec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= ethvec.length) {
                    EmeraldEtherAddr[] newVec =
                            new EmeraldEtherAddr[ethvec.length + 1];
                    for (int i = 0; i < ethvec.length; i++) {
                        newVec[i] = ethvec[i];
                    }
                    newVec[ethvec.length] = (EmeraldEtherAddr)element;
                    value = newVec;
                } else {
                    ethvec[index] = (EmeraldEtherAddr)element;
                }
                return;
            }
        } else if (fType == eTypeMsgStringArray) {
            // Strings and byte arrays are wrapped in new EmeraldCharArray objects, the same form
            // checkValidity gives string-array elements.
            if (element instanceof String) {
                element = new EmeraldCharArray((String)element);
            } else if (element instanceof byte[]) {
                element = new EmeraldCharArray((byte[])element);
            } else if (!(element instanceof EmeraldCharArray)) {
                elementCast("Unknown element class", index, element);
            }

            if (value == null) {
                if (index > 0) {
                    elementIndex("Index too large", index);
                }
                EmeraldCharArray[] newVec = new EmeraldCharArray[1];
                newVec[0] = (EmeraldCharArray)element;
                value = newVec;
                isPresent = (value != null);
                return;
            }
            if (value instanceof EmeraldCharArray[]) {
                EmeraldCharArray[] ecavec = (EmeraldCharArray[])value;
                if (index > ecavec.length) {
                    elementIndex("Index too large", index);
                } else if (index < 0 || index >= ecavec.length) {
                    EmeraldCharArray[] newVec =
                            new EmeraldCharArray[ecavec.length + 1];
                    for (int i = 0; i < ecavec.length; i++) {
                        newVec[i] = ecavec[i];
                    }
                    newVec[ecavec.length] = (EmeraldCharArray)element;
                    value = newVec;
                } else {
                    ecavec[index] = (EmeraldCharArray)element;
                }
                return;
            }
        } else {
            // Any other code in the vector range has no element support and throws with the code
            // number in the message.
            throw new EmeraldExceptionField(
                    "EMERALD exception: setFieldElement, unimplemented type: "
                            + fType,
                    name);
        }

        /*
         * Previous 'value' contains Vector or other array. Transform to a
         * Vector.
         */
        Vector v = getFieldVector();
        // getFieldVector has already stored this Vector as value, so the add or set below changes
        // the field itself. The element is stored as it stands here, so numeric and time-stamp
        // elements keep their original class until the next checkValidity rebuilds the array.
        int v_len = v.size();
        // Same index rule as the array branches: an index equal to the size, or a negative one,
        // appends; a larger index throws.
        if (index > v_len) {
            elementIndex("Index too large", index);
        } else if (index < 0 || index >= v_len) {
            v.add(element);
        } else {
            v.set(index, element);
        }
        return;
    }

    /**
     * Add a field-vector element, for fields with integral vector types.
     * 
     * @param element element to add
     * @throws EmeraldException if field type incorrect
     */
    synchronized public void addFieldElement(long element)
            throws EmeraldException {
        // Appends to an integral vector without boxing, unless the stored value is not the
        // expected primitive array.
        setFieldElement(AppendElementIndex, element);
    }

    /**
     * Set a field-vector's element, for fields with integral vector types.
     * 
     * @param index field vector element index.
     * @param lval field vector element to set
     * @throws EmeraldException if field type incorrect
     */
    synchronized public void setFieldElement(int index, long lval)
            throws EmeraldException {
        if (this.fType < eTypeFirstArray || this.fType >= eTypeFirstDynamic) {
            throw new EmeraldExceptionNotVector("setFieldElement", name);
        }
        if (index < AppendElementIndex && index != AppendElementIndex) {
            elementIndex("Invalid index", index);
        }
        // Integral codes go straight to the primitive-array helpers, and each helper returns true
        // once it has written the element.
        if (this.fType == eTypeCharArray) {
            if (setElement_CharArray(index, lval)) {
                return;
            }
        } else if (this.fType == eTypeShortArray) {
            if (setElement_ShortArray(index, lval)) {
                return;
            }
        } else if (this.fType == eTypeLongArray) {
            if (setElement_LongArray(index, lval)) {
                return;
            }
        } else if (this.fType == eTypeUcharArray) {
            if (setElement_UcharArray(index, lval)) {
                return;
            }
        } else if (this.fType == eTypeUshortArray) {
            if (setElement_UshortArray(index, lval)) {
                return;
            }
        } else if (this.fType == eTypeUlongArray) {
            if (setElement_UlongArray(index, lval)) {
                return;
            }
        } else {
            // Non-integral vector codes, including float and double arrays, are refused by this
            // overload. elementCast throws, so the fallback below is never reached for them.
            elementCast("Not integral field type, lval=" + lval, index);
        }
        // Reached only when a helper returned false because the value is not its primitive array,
        // for example a Vector. Boxing sends the element through the Object overload, which calls
        // the helper again and then takes its Vector path.
        setFieldElement(index, new Long(lval));
    }

    /**
     * Get the vector length for vector type fields.
     * 
     * @return number of elements in vector
     * @throws EmeraldException if field type incorrect
     */
    synchronized public int getFieldVectorLen() throws EmeraldException {
        int retVal = 0;
        // Throws for non-vector codes even when the value is null. An absent vector field has
        // length 0.
        if (fType < eTypeFirstArray || fType >= eTypeFirstDynamic) {
            throw new EmeraldExceptionNotVector("getFieldVector", name);
        }
        if (value != null) {
            if (value instanceof Object[]) {
                retVal = ((Object[])value).length;
            } else if (value instanceof byte[]) {
                retVal = ((byte[])value).length;
            } else if (value instanceof short[]) {
                retVal = ((short[])value).length;
            } else if (value instanceof int[]) {
                retVal = ((int[])value).length;
            } else if (value instanceof long[]) {
                retVal = ((long[])value).length;
            } else if (value instanceof float[]) {
                retVal = ((float[])value).length;
            } else if (value instanceof double[]) {
                retVal = ((double[])value).length;
            } else if (value instanceof EmeraldCharArray) {
                // A single character array reports the length of its array field, while a plain
                // String reports its char count.
                retVal = ((EmeraldCharArray)value).array.length;
            } else if (value instanceof Collection) {
                // A Vector left by setFieldElement or getFieldVector reports its element count.
                retVal = ((Collection)value).size();
            } else if (value instanceof java.lang.String) {
                retVal = ((String)value).length();
            } else if (value instanceof String[]) {
                retVal = ((String[])value).length;
            } else {
                throw new EmeraldExceptionNotSupported(
                        "Array-type not supported: " + value);
            }
        }
        return retVal;
    }

    /**
     * Get an {@link EmeraldMessageField} element of a field-array field.
     * 
     * @param index element index
     * @return element at index
     * @throws EmeraldException if field vector empty or index too large
     */
    synchronized public EmeraldMessageField getMessageFieldElement(int index)
            throws EmeraldException {
        EmeraldMessageField retVal = null;
        // Only field-array fields are accepted, and the index must be below the current size.
        // elementIndex throws for an absent value, so value is non-null past this check.
        if (this.fType != eTypeFieldArray) {
            throw new EmeraldExceptionNotVector("getMessageFieldElement",
                                                name);
        }
        if (value == null) {
            elementIndex("Invalid index, size=0", index);
        }
        // A Vector value appears after a Vector fallback elsewhere. Elements are cast, so a
        // non-field element throws ClassCastException.
        if (value instanceof Vector) {
            Vector v = (Vector)value;
            if (index >= v.size()) {
                elementIndex("Invalid index, size=" + v.size(), index);
            }
            retVal = (EmeraldMessageField)v.get(index);
        } else if (value instanceof Object[]) {
            Object[] o_array = (Object[])value;
            if (index >= o_array.length) {
                elementIndex("Invalid index, size=" + o_array.length, index);
            }
            retVal = (EmeraldMessageField)o_array[index];
        } else {
            throw new EmeraldExceptionNotSupported(
                    "Unsupported Field array value: " + value);
        }
        return retVal;
    }

    /**
     * Get this vector field's internal vector, converting the value to a
     * Vector if needed.
     * 
     * @return internal vector
     * @throws EmeraldException if field type incorrect
     */
    synchronized public Vector getFieldVector() throws EmeraldException {
        Vector retVal = null;
        if (this.fType < eTypeFirstArray || this.fType >= eTypeFirstDynamic) {
            throw new EmeraldExceptionNotVector("getFieldVector", name);
        }
        // Calling this on an absent vector field makes it present with an empty Vector, so even a
        // read changes presence.
        if (value == null) {
            value = new Vector<Object>();
            isPresent = (value != null);
        }
        // The returned Vector is the live stored value, so callers that add to it change the field
        // directly, without validation.
        if (value instanceof Vector) {
            retVal = (Vector)value;
        } else {
            retVal = new Vector<Object>();
            // Object arrays copy their references, while primitive arrays are boxed one element at
            // a time; for example, short[]{1, 2} becomes a Vector of two Short objects.
            if (value instanceof Object[]) {
                Object[] o_array = (Object[])value;
                for (int i = 0; i < o_array.length; i++) {
                    retVal.add(o_array[i]);
                }
            } else if (value instanceof byte[]) {
                byte[] a = (byte[])value;
                for (int i = 0; i < a.length; i++) {
                    retVal.add(new Byte(a[i]));
                }
            } else if (value instanceof short[]) {
                short[] a = (short[])value;
                for (int i = 0; i < a.length; i++) {
                    retVal.add(new Short(a[i]));
                }
            } else if (value instanceof int[]) {
                int[] a = (int[])value;
                for (int i = 0; i < a.length; i++) {
                    retVal.add(new Integer(a[i]));
                }
            } else if (value instanceof long[]) {
                long[] a = (long[])value;
                for (int i = 0; i < a.length; i++) {
                    retVal.add(new Long(a[i]));
                }
            } else if (value instanceof float[]) {
                float[] a = (float[])value;
                for (int i = 0; i < a.length; i++) {
                    retVal.add(new Float(a[i]));
                }
            } else if (value instanceof double[]) {
                double[] a = (double[])value;
                for (int i = 0; i < a.length; i++) {
                    retVal.add(new Double(a[i]));
                }
            } else {
                // Values with no conversion, such as an EmeraldCharArray or a String, throw
                // EmeraldExceptionNotSupported and leave value unchanged.
                throw new EmeraldExceptionNotSupported(
                        "Not able to convert to Vector: " + value);
            }
            // Storing the Vector drops the primitive array until checkValidity rebuilds one.
            value = retVal;
        }
        return retVal;
    }

    /**
     * Check field validity, and convert to appropriate types.
     * 
     * @throws EmeraldException if any field value is invalid
     */
    synchronized public void checkValidity() throws EmeraldException {
        // An out-of-range type code is reset to eTypeNone and the field is cleared before the
        // exception, leaving it typeless and absent.
        if (fType < eTypeNone || fType >= eTypeFirstDynamic) {
            /*
             * Invalid field type.
             */
            byte badFieldType = fType;
            fType = eTypeNone;
            fieldError("EMERALD exception: Invalid field type: "
                    + badFieldType
                    + " switching to eTypeNone.");
        }
        // Present fields are converted to their type's stored form. Each valueCast or
        // fieldTypeError call clears value and isPresent and then throws, so a field that fails
        // validation is left absent with a null value.
        if (isPresent) {
            // eTypeNone is the only type allowed to be present with a null value.
            if (value == null && fType != eTypeNone) {
                fieldTypeError("isPresent with null value");
            }
            // Char fields hold a Byte. Any Number within the byte range is narrowed, so Integer
            // 100 becomes Byte 100, while Integer 200 fails as out of range.
            if (fType == eTypeChar) {
                if (!(value instanceof Byte)) {
                    if (value instanceof Number) {
                        // longValue truncates fractions, and for numbers wider than long it keeps
                        // only the low 64 bits, so range checks see that long; for example, Double
                        // 12.7 becomes Byte 12.
                        long lval = ((Number)value).longValue();
                        if (lval < Byte.MIN_VALUE || lval > Byte.MAX_VALUE) {
                            valueCast("Value out of range: " + lval);
                        }
                        value = new Byte((byte)lval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (fType == eTypeShort) {
                if (!(value instanceof Short)) {
                    if (value instanceof Number) {
                        long lval = ((Number)value).longValue();
                        if (lval < Short.MIN_VALUE || lval > Short.MAX_VALUE) {
                            valueCast("Value out of range: " + lval);
                        }
                        value = new Short((short)lval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (fType == eTypeLong) {
                // The Long code holds a 32-bit Integer, not a java.lang.Long, so Long 5000000000
                // fails the range test.
                if (!(value instanceof Integer)) {
                    if (value instanceof Number) {
                        long lval = ((Number)value).longValue();
                        if (lval < Integer.MIN_VALUE
                                        || lval > Integer.MAX_VALUE) {
                            valueCast("Value out of range: " + lval);
                        }
                        value = new Integer((int)lval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (fType == eTypeUchar) {
                // Unsigned scalars are stored one size wider: Uchar as Short, Ushort as Integer
                // and Ulong as Long. A value already of that class is range-checked but kept as
                // the same object.
                if (value instanceof Number) {
                    long lval = ((Number)value).longValue();
                    if (lval < 0 || lval > API_UCHAR_MAX) {
                        valueCast("Value out of range: " + lval);
                    }
                    if (!(value instanceof Short)) {
                        value = new Short((short)lval);
                    }
                } else {
                    valueCast("Unknown value class");
                }
            } else if (fType == eTypeUshort) {
                if (value instanceof Number) {
                    long lval = ((Number)value).longValue();
                    if (lval < 0 || lval > API_USHORT_MAX) {
                        valueCast("Value out of range: " + lval);
                    }
                    if (!(value instanceof Integer)) {
                        value = new Integer((int)lval);
                    }
                } else {
                    valueCast("Unknown value class");
                }
            } else if (fType == eTypeUlong) {
                // Ulong bounds are compared as signed longs, so a negative long is rejected
                // outright.
                if (value instanceof Number) {
                    long lval = ((Number)value).longValue();
                    if (lval < 0 || lval > API_ULONG_MAX) {
                        valueCast("Value out of range: " + lval);
                    }
                    if (!(value instanceof Long)) {
                        value = new Long(lval);
                    }
                } else {
                    valueCast("Unknown value class");
                }
            } else if (fType == eTypeFloat) {
                // Float and Double conversions have no range check, so a Double too large for
                // float becomes Float infinity.
                if (!(value instanceof Float)) {
                    if (value instanceof Number) {
                        float fval = ((Number)value).floatValue();
                        value = new Float(fval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (fType == eTypeDouble) {
                if (!(value instanceof Double)) {
                    if (value instanceof Number) {
                        double fval = ((Number)value).doubleValue();
                        value = new Double(fval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (fType == eTypeTimeStamp) {
                // EmeraldTimeStamp.Convert decides what is accepted. A null result means the value
                // cannot be converted, and the field is cleared.
                Object cvt = EmeraldTimeStamp.Convert(value);
                if (cvt != null) {
                    value = cvt;
                } else {
                    valueCast("Unable to convert");
                }
            } else if (fType == eTypeIPAddr) {
                // IP addresses are wrapped through the EmeraldIPAddr constructor, and any
                // exception from it propagates without this field being cleared.
                if (!(value instanceof EmeraldIPAddr)) {
                    value = new EmeraldIPAddr(value);
                }
            } else if (fType == eTypeEthernetAddr) {
                if (!(value instanceof EmeraldEtherAddr)) {
                    valueCast("Unknown value class");
                }
            } else if (fType == eTypeFieldArray) {
                // Nested fields are validated recursively. One bad child clears that child and
                // aborts, leaving this field's value in place.
                if (value instanceof EmeraldMessageField[]) {
                    EmeraldMessageField[] emfVec =
                            (EmeraldMessageField[])value;
                    for (int i = 0; i < emfVec.length; i++) {
                        emfVec[i].checkValidity();
                    }
                } else {
                    // Any other shape is first turned into a Vector by getFieldVector, which
                    // stores the Vector as value, and is then rebuilt into an
                    // EmeraldMessageField[]. The same Vector-then-array pattern repeats for each
                    // array type below.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldMessageField[] a =
                            new EmeraldMessageField[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldMessageField) {
                            EmeraldMessageField emf = (EmeraldMessageField)o;
                            emf.checkValidity();
                            a[i] = emf;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeCharArray) {
                // A single character array is held as an EmeraldCharArray, and String and byte[]
                // values are wrapped.
                if (value instanceof String) {
                    value = new EmeraldCharArray((String)value);
                } else if (value instanceof byte[]) {
                    value = new EmeraldCharArray((byte[])value);
                } else if (!(value instanceof EmeraldCharArray)) {
                    valueCast("Unknown value class");
                }
            } else if (fType == eTypeShortArray) {
                // A short[] is accepted as it is, since every short is in range. Any other shape
                // goes through getFieldVector, which throws for shapes it cannot convert.
                if (!(value instanceof short[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    short[] a = new short[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if (lval < Short.MIN_VALUE
                                                || lval > Short.MAX_VALUE) {
                                valueCast("Value[" + i + "] out of range: "
                                        + lval, o);
                            }
                            a[i] = (short)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeLongArray) {
                // LongArray is held as int[]. A long[] such as {1, 5000000000} is boxed into a
                // Vector and fails on its second element.
                if (!(value instanceof int[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    int[] a = new int[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if (lval < Integer.MIN_VALUE
                                                || lval > Integer.MAX_VALUE) {
                                valueCast("Value[" + i + "] out of range: "
                                        + lval);
                            }
                            a[i] = (int)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeUcharArray) {
                // UcharArray is held as short[], and an existing short[] is only range-checked. A
                // byte[] is widened as unsigned, so byte -1 (0xFF) becomes 255 and needs no check.
                if (value instanceof short[]) {
                    short[] a = (short[])value;
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] < 0 || a[i] > API_UCHAR_MAX) {
                            valueCast("Value[" + i + "] out of range: "
                                    + a[i]);
                        }
                    }
                } else if (value instanceof byte[]) {
                    byte[] v_in = (byte[])value;
                    short[] v_out = new short[v_in.length];
                    for (int i = 0; i < v_in.length; i++) {
                        v_out[i] = (short)(v_in[i] & 0xFF);
                    }
                    value = v_out;
                } else {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    short[] a = new short[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if (lval < 0 || lval > API_UCHAR_MAX) {
                                valueCast("Value[" + i + "] out of range: "
                                        + lval, o);
                            }
                            a[i] = (short)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeUshortArray) {
                // UshortArray is held as int[] and UlongArray as long[]. Existing arrays of those
                // classes are range-checked in place; other shapes are rebuilt through the Vector.
                if (value instanceof int[]) {
                    int[] a = (int[])value;
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] < 0 || a[i] > API_USHORT_MAX) {
                            valueCast("Value[" + i + "] out of range: "
                                    + a[i]);
                        }
                    }
                } else {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    int[] a = new int[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if (lval < 0 || lval > API_USHORT_MAX) {
                                valueCast("Value[" + i + "] out of range: "
                                        + lval, o);
                            }
                            a[i] = (int)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeUlongArray) {
                if (value instanceof long[]) {
                    long[] a = (long[])value;
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] < 0 || a[i] > API_ULONG_MAX) {
                            valueCast("Value[" + i + "] out of range: "
                                    + a[i]);
                        }
                    }
                } else {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    long[] a = new long[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if (lval < 0 || lval > API_ULONG_MAX) {
                                valueCast("Value[" + i + "] out of range: "
                                        + lval, o);
                            }
                            a[i] = lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeFloatArray) {
                // Float and double arrays take any Number elements without range checks.
                if (!(value instanceof float[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    float[] a = new float[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            a[i] = ((Number)o).floatValue();
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeDoubleArray) {
                if (!(value instanceof double[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    double[] a = new double[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            a[i] = ((Number)o).doubleValue();
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeTimeStampArray) {
                // Each element is converted by EmeraldTimeStamp.Convert, so Date elements and
                // other convertible forms end up as EmeraldTimeStamp objects.
                if (!(value instanceof EmeraldTimeStamp[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldTimeStamp[] a = new EmeraldTimeStamp[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        EmeraldTimeStamp ets = EmeraldTimeStamp.Convert(o);
                        if (ets != null) {
                            a[i] = ets;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeIPAddrArray) {
                // Elements that are not EmeraldIPAddr are wrapped by its constructor rather than
                // rejected.
                if (!(value instanceof EmeraldIPAddr[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldIPAddr[] a = new EmeraldIPAddr[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldIPAddr) {
                            a[i] = (EmeraldIPAddr)o;
                        } else {
                            a[i] = new EmeraldIPAddr(o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeEthernetAddrArray) {
                // Only EmeraldEtherAddr elements are accepted, and nothing is converted.
                if (!(value instanceof EmeraldEtherAddr[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldEtherAddr[] a = new EmeraldEtherAddr[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldEtherAddr) {
                            a[i] = (EmeraldEtherAddr)o;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            } else if (fType == eTypeMsgStringArray) {
                // Elements may be EmeraldCharArray, String or byte[]; the last two are wrapped.
                if (!(value instanceof EmeraldCharArray[])) {
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldCharArray[] a = new EmeraldCharArray[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldCharArray) {
                            a[i] = (EmeraldCharArray)o;
                        } else if (o instanceof String) {
                            a[i] = new EmeraldCharArray((String)o);
                        } else if (o instanceof byte[]) {
                            a[i] = new EmeraldCharArray((byte[])o);
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    value = a;
                }
            }
        } else {
            // An absent field must have a null value, so a stray value is cleared and reported.
            if (value != null) {
                fieldTypeError("notPresent with non-null value");
            }
        }
    }

    /**
     * Get this field's Number, if it exists.
     * 
     * @return field value as Number, if any
     */
    synchronized public Number getNumber() {
        // Returns the stored object itself, which after checkValidity may be a different class
        // from the one passed to setValue, such as a Short for a Uchar field. Vector and
        // non-numeric values give null.
        if (value != null && value instanceof Number) {
            return (Number)value;
        }
        return null;
    }

    /**
     * Get this field's String, if it exists.
     * 
     * @return field value as String, if any
     */
    synchronized public String getString() {
        // Only String or EmeraldCharArray values qualify, the latter through its toString. A
        // validated char-array field therefore returns text, while a message-string array returns
        // null.
        if (value != null && (value instanceof String
                              || value instanceof EmeraldCharArray)) {
            return value.toString();
        }
        return null;
    }

    /**
     * Get this field's value string. Returns String version of value.
     * 
     * @return value string, or null if there is no value
     */
    synchronized public String getValueString() {
        if (value != null) {
            // Minimum widths of 2, 4 and 8 are passed to LoggerDisplay.ToString for unsigned char,
            // short and long arrays; -1 is passed for every other type.
            int min_width = -1;
            if (fType == eTypeUcharArray) {
                min_width = 2;
            } else if (fType == eTypeUshortArray) {
                min_width = 4;
            } else if (fType == eTypeUlongArray) {
                min_width = 8;
            }
            return LoggerDisplay.ToString(value, min_width);
        }
        // Absent or null values give null rather than an empty string.
        return null;
    }

    /**
     * Find an element of this field-array field with a given name.
     * 
     * @param name field array element name
     * @return first element with given name, if any
     */
    synchronized public EmeraldMessageField findField(String name) {
        EmeraldMessageField emf = null;
        // Searches only the direct children of a field-array field; scalar fields and absent
        // values return null. The first child whose name equals the argument wins, and a null
        // argument matches nothing because String.equals(null) is false.
        if (this.fType == eTypeFieldArray && this.value != null) {
            // A List value occurs after a Vector fallback. Its elements are cast, so a non-field
            // element throws ClassCastException.
            if (this.value instanceof List) {
                List list = (List)this.value;
                for (int i = 0; i < list.size(); i++) {
                    EmeraldMessageField sub_emf =
                            (EmeraldMessageField)list.get(i);
                    if (sub_emf != null && sub_emf.name != null
                                           && sub_emf.name.equals(name)) {
                        emf = sub_emf;
                        break;
                    }
                }
            } else if (this.value instanceof Object[]) {
                // Null array slots are skipped rather than reported.
                Object[] o1 = (Object[])this.value;
                for (int i = 0; i < o1.length; i++) {
                    EmeraldMessageField sub_emf =
                            (EmeraldMessageField)o1[i];
                    if (sub_emf != null && sub_emf.name != null
                                           && sub_emf.name.equals(name)) {
                        emf = sub_emf;
                        break;
                    }
                }
            } else if (this.value instanceof EmeraldMessageField[]) {
                EmeraldMessageField[] emfvec =
                        (EmeraldMessageField[])this.value;

                for (int i = 0; i < emfvec.length; i++) {
                    if (emfvec[i] != null && emfvec[i].name != null
                                             && emfvec[i].name.equals(name)) {
                        emf = emfvec[i];
                        break;
                    }
                }
            }
        }
        return emf;
    }

    /**
     * Get value from an element of this field-array field with a given name.
     * 
     * @param name field array element name
     * @return first element value with given name, if any
     */
    synchronized public Object getFieldValue(String name) {
        // A null result means either that no child has the name or that the child's value is null;
        // this call cannot tell the two apart.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.value;
        }
        return null;
    }

    /**
     * Get number from an element of this field-array field with a given name.
     * 
     * @param name field array element name
     * @return first element numeric with given name, if any
     */
    synchronized public Number getFieldNumber(String name) {
        // A child holding a string or an array yields null, just as a missing child does.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.getNumber();
        }
        return null;
    }

    /**
     * Get string from an element of this field-array field with a given name.
     * 
     * @param name field array element name
     * @return first element string with given name, if any
     */
    synchronized public String getFieldString(String name) {
        // Only String or EmeraldCharArray children give text; other children give null.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.getString();
        }
        return null;
    }

    /**
     * Get value string from an element of this field-array field with a given
     * name.
     * 
     * @param name field array element name
     * @return first element value string with given name, if any
     */
    synchronized public String getFieldValueString(String name) {
        // Formats the child's value with the same widths getValueString uses.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.getValueString();
        }
        return null;
    }

    /**
     * Find a field of a given name. Similar to findField, but also searches
     * nested field arrays when no direct element has the name.
     * 
     * @param name field array element name
     * @return first element with given name, if any
     */
    synchronized public EmeraldMessageField findSubField(String name) {
        // Each level is searched in two passes. The first pass checks the direct children by name.
        // Only if none matched and at least one child is itself a field array does the second pass
        // search each child's subtree in order. A direct child therefore beats a nested one, and
        // the first child's subtree is searched in full before the next; for example, children
        // [A{B{X}}, C{X}] return the X inside B.
        EmeraldMessageField emf = null;
        boolean saw_field_array = false;

        if (this.fType == eTypeFieldArray && this.value != null) {
            if (this.value instanceof List) {
                List list = (List)this.value;
                for (int i = 0; i < list.size(); i++) {
                    EmeraldMessageField sub_emf =
                            (EmeraldMessageField)list.get(i);
                    if (sub_emf != null) {
                        if (sub_emf.name != null && sub_emf.name.equals(name)) {
                            emf = sub_emf;
                            break;
                        }
                        if (sub_emf.fType == eTypeFieldArray) {
                            saw_field_array = true;
                        }
                    }
                }
                if (emf == null && saw_field_array) {
                    for (int i = 0; i < list.size(); i++) {
                        EmeraldMessageField sub_emf =
                                (EmeraldMessageField)list.get(i);
                        if (sub_emf != null) {
                            // Recursing into a child that is not a field array returns null at
                            // once. Each recursive call takes that child's lock while this field's
                            // lock is held.
                            emf = sub_emf.findSubField(name);
                            if (emf != null) {
                                break;
                            }
                        }
                    }
                }
            } else if (this.value instanceof Object[]) {
                /*
                 * This object is an array of EmeraldMessageField objects.
                 * <p>
                 * Look for a sub-field of given name. If we find none, look
                 * in any "fieldArray" sub-fields.
                 */
                Object[] o1 = (Object[])this.value;
                // Same two-pass search over an array value; null slots are skipped in both passes.
                for (int i = 0; i < o1.length; i++) {
                    EmeraldMessageField sub_emf =
                            (EmeraldMessageField)o1[i];
                    if (sub_emf != null) {
                        if (sub_emf.name != null && sub_emf.name.equals(name)) {
                            emf = sub_emf;
                            break;
                        }
                        if (sub_emf.fType == eTypeFieldArray) {
                            saw_field_array = true;
                        }
                    }
                }
                if (emf == null && saw_field_array) {
                    /*
                     * No sub-field of given name. See if there is any
                     * "fieldArray" sub-field (i.e, fields can have arbitrary
                     * nested structures).
                     */
                    for (int i = 0; i < o1.length; i++) {
                        EmeraldMessageField sub_emf =
                                (EmeraldMessageField)o1[i];
                        if (sub_emf != null) {
                            emf = sub_emf.findSubField(name);
                            if (emf != null) {
                                break;
                            }
                        }
                    }
                }
            } else if (this.value instanceof EmeraldMessageField[]) {
                EmeraldMessageField[] emfvec =
                        (EmeraldMessageField[])this.value;

                for (int i = 0; i < emfvec.length; i++) {
                    if (emfvec[i] != null) {
                        if (emfvec[i].name != null && emfvec[i].name.equals(name)) {
                            emf = emfvec[i];
                            break;
                        }
                        if (emfvec[i].fType == eTypeFieldArray) {
                            saw_field_array = true;
                        }
                    }
                }
                if (emf == null && saw_field_array) {
                    /*
                     * No sub-field of given name. See if there is any
                     * "fieldArray" sub-field (i.e, fields can have arbitrary
                     * nested structures).
                     */
                    for (int i = 0; i < emfvec.length; i++) {
                        if (emfvec[i] != null) {
                            emf = emfvec[i].findSubField(name);
                            if (emf != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return emf;
    }

    /**
     * Get value from a possibly nested field of a given name. Similar to
     * findSubField, but returns value.
     * 
     * @param name field array element name
     * @return first element value with given name, if any
     */
    synchronized public Object getSubFieldValue(String name) {
        // Follows findSubField's search order, and null can mean either a missing field or a null
        // value.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.value;
        }
        return null;
    }

    /**
     * Get numeric value from a possibly nested field of a given name.
     * 
     * @param name field array element name
     * @return first element numeric value with given name, if any
     */
    synchronized public Number getSubFieldNumber(String name) {
        // A non-numeric match gives null, just as no match does.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.getNumber();
        }
        return null;
    }

    /**
     * Get string value from a possibly nested field of a given name.
     * 
     * @param name field array element name
     * @return first element string value with given name, if any
     */
    synchronized public String getSubFieldString(String name) {
        // A match whose value is neither String nor EmeraldCharArray gives null.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.getString();
        }
        return null;
    }

    /**
     * Get value string from a possibly nested field of a given name.
     * 
     * @param name field array element name
     * @return first element value string with given name, if any
     */
    synchronized public String getSubFieldValueString(String name) {
        // The match's value is formatted with its own type's width rule.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.getValueString();
        }
        return null;
    }

    /**
     * Utility used to print this field.
     * 
     * @return string meant for debugging
     */
    synchronized public String toString() {
        // Includes the value by default.
        return toString(true);
    }

    /**
     * Utility used to print this field.
     * 
     * @param doValue if true, include this field's value in the string
     * @return string meant for debugging
     */
    synchronized public String toString(boolean doValue) {
        // Null and empty names get different placeholders so the two can be told apart in logs.
        String retVal = name;
        if (retVal == null) {
            retVal = "<no-name>";
        } else if (retVal.length() == 0) {
            retVal = "<empty>";
        }
        retVal += ", " + (isPresent ? "is" : "not") + "Present, type=" + typeString();
        // The value is shown only when requested, present and non-null. An absent Ulong field
        // named count prints as "count, notPresent, type=Ulong".
        if (doValue && isPresent && value != null) {
            retVal += ", value=" + getValueString();
        }
        return retVal;
    }

    /**
     * Print this field's type in a human-readable format.
     * 
     * @return String value of this field's type
     */
    synchronized public String typeString() {
        // Looks up the current code in PredefinedTypes through TypeString.
        return TypeString(fType);
    }

    /**
     * Array of field type String, indexed by field type value.
     */
    public static final String[] PredefinedTypes = {
        "None",
        "Char",
        "Short",
        "Long",
        "Byte",
        "Ushort",
        "Ulong",
        "Float",
        "Double",
        "TimeStamp",
        "IPAddr",
        "EthernetAddr",
        "FieldArray",
        "CharArray",
        "ShortArray",
        "LongArray",
        "ByteArray",
        "UshortArray",
        "UlongArray",
        "FloatArray",
        "DoubleArray",
        "TimeStampArray",
        "IPAddrArray",
        "EthernetAddrArray",
        "MsgStringArray"
    };

    /**
     * Return type string associated with a given field type value.
     * 
     * @param fieldType field type value
     * @return String value of 'fieldType'
     */
    public static String TypeString(byte fieldType) {
        // The table index is the type code, so PredefinedTypes must stay in code order for both
        // this lookup and TypeFromString.
        String retVal = null;
        // Codes outside the table, including negative ones, give "Unknown type: " followed by the
        // number instead of throwing.
        if (fieldType >= 0 && fieldType < PredefinedTypes.length) {
            retVal = PredefinedTypes[fieldType];
        } else {
            retVal = "Unknown type: " + fieldType;
        }
        return retVal;
    }

    /**
     * Return type value from type string.
     *
     * @param fieldTypeName type name, optionally prefixed with "eType"
     * @return field type value, or -1 if not found.
     */
    public static byte TypeFromString(String fieldTypeName) {
        String compare = fieldTypeName;
        // An optional eType prefix is stripped, so "eTypeFloat" and "Float" both find index 7.
        // Matching is exact and case-sensitive, and a null name throws NullPointerException at
        // startsWith.
        if (compare.startsWith("eType")) {
            compare = compare.substring("eType".length());
        }
        for (byte i = 0; i < PredefinedTypes.length; i++) {
            if (compare.equals(PredefinedTypes[i])) {
                return i;
            }
        }
        // Unmatched names return eTypeUnknown, the same code GetTypeFromValue uses for
        // unrecognised values.
        return eTypeUnknown;
    }

    //////////////////////////////////////////////////////
    // Private methods.
    //////////////////////////////////////////////////////

    synchronized private boolean setElement_CharArray(int index, long lval)
            throws EmeraldException {
        // Char-array elements must fit the signed byte range, so elementCast throws for a value
        // such as 200.
        if (lval < Byte.MIN_VALUE || lval > Byte.MAX_VALUE) {
            elementCast("Value out of range: " + lval, index);
        }

        // An absent value accepts only index 0 or an append and becomes a one-element byte[],
        // marking the field present.
        if (value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            byte[] newVec = new byte[1];
            newVec[0] = (byte)lval;
            value = newVec;
            isPresent = (value != null);
            return true;
        }
        // Only a raw byte[] is handled here. A validated char-array field holds an
        // EmeraldCharArray instead, and any shape other than byte[] returns false so the caller
        // falls back to its Vector path.
        if (value instanceof byte[]) {
            byte[] cvec = (byte[])value;
            if (index > cvec.length) {
                elementIndex("Index too large", index);
            } else if (index < 0 || index >= cvec.length) {
                byte[] newVec = new byte[cvec.length + 1];
                for (int i = 0; i < cvec.length; i++) {
                    newVec[i] = cvec[i];
                }
                newVec[cvec.length] = (byte)lval;
                value = newVec;
            } else {
                cvec[index] = (byte)lval;
            }
            return true;
        }
        // false tells setFieldElement that the value has another shape and was not changed.
        return false;
    }

    /**
     * Same scheme as setElement_CharArray, using short[] storage and the signed short range. A
     * null value starts a one-element array; an index equal to the length, or a negative one,
     * appends; a smaller index overwrites; a larger one throws.
     */
    synchronized private boolean setElement_ShortArray(int index, long lval)
            throws EmeraldException {
        if (lval < Short.MIN_VALUE || lval > Short.MAX_VALUE) {
            elementCast("Value out of range: " + lval, index);
        }
        if (value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            short[] newVec = new short[1];
            newVec[0] = (short)lval;
            value = newVec;
            isPresent = (value != null);
            return true;
        }
        if (value instanceof short[]) {
            short[] svec = (short[])value;
            if (index > svec.length) {
                elementIndex("Index too large", index);
            } else if (index < 0 || index >= svec.length) {
                short[] newVec = new short[svec.length + 1];
                for (int i = 0; i < svec.length; i++) {
                    newVec[i] = svec[i];
                }
                newVec[svec.length] = (short)lval;
                value = newVec;
            } else {
                svec[index] = (short)lval;
            }
            return true;
        }
        return false;
    }

    /**
     * Long arrays store 32-bit ints, so values outside the int range, such as 3000000000, are
     * rejected.
     */
    synchronized private boolean setElement_LongArray(int index, long lval)
            throws EmeraldException {
        if (lval < Integer.MIN_VALUE || lval > Integer.MAX_VALUE) {
            elementCast("Value out of range: " + lval, index);
        }
        if (value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            int[] ivec = new int[1];
            ivec[0] = (int)lval;
            value = ivec;
            isPresent = (value != null);
            return true;
        }
        if (value instanceof int[]) {
            int[] ivec = (int[])value;
            if (index > ivec.length) {
                elementIndex("Index too large", index);
            } else if (index < 0 || index >= ivec.length) {
                int[] newVec = new int[ivec.length + 1];
                for (int i = 0; i < ivec.length; i++) {
                    newVec[i] = ivec[i];
                }
                newVec[ivec.length] = (int)lval;
                value = newVec;
            } else {
                ivec[index] = (int)lval;
            }
            return true;
        }
        return false;
    }

    /**
     * Unsigned chars use short[] storage and accept 0 through API_UCHAR_MAX; negative values are
     * rejected.
     */
    synchronized private boolean setElement_UcharArray(int index, long lval)
            throws EmeraldException {
        if (lval < 0 || lval > API_UCHAR_MAX) {
            elementCast("Value out of range: " + lval, index);
        }
        if (value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            short[] newVec = new short[1];
            newVec[0] = (short)lval;
            value = newVec;
            isPresent = (value != null);
            return true;
        }
        if (value instanceof short[]) {
            short[] svec = (short[])value;
            if (index > svec.length) {
                elementIndex("Index too large", index);
            } else if (index < 0 || index >= svec.length) {
                short[] newVec = new short[svec.length + 1];
                for (int i = 0; i < svec.length; i++) {
                    newVec[i] = svec[i];
                }
                newVec[svec.length] = (short)lval;
                value = newVec;
            } else {
                svec[index] = (short)lval;
            }
            return true;
        }
        return false;
    }

    /**
     * Unsigned shorts use int[] storage and accept 0 through API_USHORT_MAX.
     */
    synchronized private boolean setElement_UshortArray(int index, long lval)
            throws EmeraldException {
        if (lval < 0 || lval > API_USHORT_MAX) {
            elementCast("Value out of range: " + lval, index);
        }
        if (value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            int[] newVec = new int[1];
            newVec[0] = (int)lval;
            value = newVec;
            isPresent = (value != null);
            return true;
        }
        if (value instanceof int[]) {
            int[] ivec = (int[])value;
            if (index > ivec.length) {
                elementIndex("Index too large", index);
            } else if (index < 0 || index >= ivec.length) {
                int[] newVec = new int[ivec.length + 1];
                for (int i = 0; i < ivec.length; i++) {
                    newVec[i] = ivec[i];
                }
                newVec[ivec.length] = (int)lval;
                value = newVec;
            } else {
                ivec[index] = (int)lval;
            }
            return true;
        }
        return false;
    }

    /**
     * Unsigned longs use long[] storage and accept 0 through API_ULONG_MAX, compared as signed
     * longs.
     */
    synchronized private boolean setElement_UlongArray(int index, long lval)
            throws EmeraldException {
        if (lval < 0 || lval > API_ULONG_MAX) {
            elementCast("Value out of range: " + lval, index);
        }
        if (value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            long[] newVec = new long[1];
            newVec[0] = lval;
            value = newVec;
            isPresent = (value != null);
            return true;
        }
        if (value instanceof long[]) {
            long[] lvec = (long[])value;
            if (index > lvec.length) {
                elementIndex("Index too large", index);
            } else if (index < 0 || index >= lvec.length) {
                long[] newVec = new long[lvec.length + 1];
                for (int i = 0; i < lvec.length; i++) {
                    newVec[i] = lvec[i];
                }
                newVec[lvec.length] = lval;
                value = newVec;
            } else {
                lvec[index] = lval;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears value and presence before throwing, so every failure routed here leaves the field
     * absent. The exception carries the field name.
     */
    synchronized private void fieldError(String message)
            throws EmeraldException {
        EmeraldException e = new EmeraldExceptionField(message, name);
        isPresent = false;
        value = null;
        throw e;
    }

    /**
     * Adds the readable type name to the message.
     */
    synchronized private void fieldTypeError(String message)
            throws EmeraldException {
        fieldError(message + " for type " + typeString());
    }

    /**
     * Reports the current value, which must be non-null here because its class name is read.
     */
    synchronized private void valueCast(String message) throws EmeraldException {
        valueCast(message, value);
    }

    /**
     * Builds a message with the offending object's class and the field type, clears the field,
     * then throws EmeraldExceptionValueCast carrying the object. Unlike elementCast, this discards
     * the whole value, including any elements already present.
     */
    synchronized private void valueCast(String message, Object o)
            throws EmeraldException {
        String full_message = message + " ("
                + o.getClass().getName() + ") for type " + typeString();
        EmeraldException e =
                new EmeraldExceptionValueCast(full_message, name, o);
        isPresent = false;
        value = null;
        throw e;
    }

    /**
     * Used for range failures where no object is at hand; the null object leaves the class name
     * out of the message.
     */
    synchronized private void elementCast(String message, int index)
            throws EmeraldException {
        elementCast(message, index, null);
    }

    /**
     * Never returns. A negative index is reported as an element append, any other as index=n. The
     * field's value is left as it was, so a rejected element does not disturb existing ones.
     */
    synchronized private void elementCast(String message, int index, Object o)
            throws EmeraldException {
        String full_message = message;
        if (index < 0) {
            full_message += " element-append";
        } else {
            full_message += " index=" + index;
        }
        if (o != null) {
            full_message += " (" + o.getClass().getName() + ")";
        }
        full_message += " for type " + typeString();
        throw new EmeraldExceptionValueCast(full_message, name, o);
    }

    /**
     * Never returns. It reports the index with the current value's class, passes both to
     * EmeraldExceptionIndexError, and leaves the field unchanged.
     */
    synchronized private void elementIndex(String message, int index)
            throws EmeraldException {
        String full_message = message;
        if (index < 0) {
            full_message += " element-append";
        } else {
            full_message += " index=" + index;
        }
        if (value != null) {
            full_message += " (" + value.getClass().getName() + ")";
        }
        full_message += " for type " + typeString();
        throw new EmeraldExceptionIndexError(full_message, name, index, value);
    }
}
