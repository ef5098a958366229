/*
 * Wraps one SQL-style value with an integer type code and its Java wrapper class, and converts,
 * compares and combines such values. Constructors infer the code from the argument, while the
 * convertTo methods rewrite object, code and class in place; the numeric ones put code and class
 * back if conversion fails. compareTo and execInstr coerce one operand to the other's type before
 * comparing or computing, so both change their arguments, and equals clones the other side to
 * avoid that. A NullValue marker stands for SQL NULL, making comparisons yield null and arithmetic
 * yield a typed NULL. A global ignoreCase flag changes string hashing and ordering for every
 * instance.
 */
package com.syroZo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;

import velvinex.utils.DateFormatter;

// ##########################################################################
// Класс хранит различные типы значений аналогично типам данных jdbc.
// object содержит значение, тип хранится в поле type.
// Коды типов: 0 - String, 1 - Float, 2 - Integer, 3 - Date, 4 - Long,
// 5 - Double, 7 - BigDecimal, 11 - объект.
// ##########################################################################

public class Value {

    /**
     * Global switch shared by all instances; when set, string hashCode and compareTo use
     * upper-cased text, so changing it while values sit in hash collections changes their hashes.
     */
    private static boolean ignoreCase = false;
    public static boolean isIgnoreCase() {
        return ignoreCase;
    }
    public static void setIgnoreCase(boolean ignoreCase) {
        Value.ignoreCase = ignoreCase;
    }

    /**
     * Stores the three parts as given, without checking that the code matches the class or the
     * object; a null object becomes the NULL marker and a primitive class is replaced by its
     * wrapper.
     */
    public Value(Object object, int type, Class valueClass)
    {
        setObject(object);
        setType(type);
        setValueClass(valueClass);

    }
    /**
     * Derives the wrapper class from the code via classForType, so createNullValue(2) yields a
     * NULL tagged with the Integer class; codes without a mapping get the Object class.
     */
    public Value(Object object, int type)
    {
        setObject(object);
        setType(type);
        setValueClass(classForType(type));
    }
    /**
     * A null argument returns before any setter runs, leaving the field defaults: NULL marker,
     * code 11 and the default class. Otherwise the code comes from typeForValue and the class from
     * the runtime class, so a java.sql.Date gets code 3 but keeps class java.sql.Date.
     */
    public Value(Object object)
    {
        // если объект null
        if (object==null)
        {
            return;
        }
        setObject(object);
        setType(typeForValue(object));
        setValueClass(object.getClass());
    }

    /**
     * Null is swapped for the NullValue marker, which is what isNull tests for; toString and
     * hashCode then call methods on the marker rather than failing on null.
     */
    public void setObject(Object object)
    {
        if (object==null)
        {
            this.object=NullValue.getNullValue();
        }
        else
        {
            this.object = object;
        }
    }

    public void setType(int type){ this.type = type; }

    /**
     * Creates a NULL typed by a class: the object keeps its NULL-marker default, the code comes
     * from typeForClass, and a primitive such as int.class maps to code 2 and the Integer class.
     */
    public Value(Class valueClass){
        setType(typeForClass(valueClass));
        setValueClass(valueClass);
    }
    /**
     * Boxed and routed through Value(Object), which infers code 1 from the Float.
     */
    public Value(float f) {
        this(new Float(f));
    }
    public Value(int n) {
        this(new Integer(n));
    }
    /**
     * Passing the code explicitly means a null String still yields a NULL of code 0 rather than
     * the untyped NULL of Value(Object); the Date, Float, Double, BigDecimal, Long and Integer
     * overloads behave the same way.
     */
    public Value(String s)
    {
        this(s,0, classForType(0));
    }

    public Value(java.util.Date d)
    {
        this(d,3, classForType(3));
    }
    public Value(Float f) {
        this(f,1, classForType(1));
    }
    public Value(double d) {
        this(new Double(d));
    }
    public Value(Double d) {
        this(d,5, classForType(5));
    }
    public Value(BigDecimal b) {
        this(b,7, classForType(7));
    }
    /**
     * Short and byte values are widened to int and stored as code 2; there is no separate short or
     * byte code.
     */
    public Value(short n) {
        this((int) n);
    }
    public Value(Short n) {
        this(n.intValue());
    }
    public Value(byte n) {
        this((int) n);
    }
    public Value(Byte n) {
        this(n.intValue());
    }
    public Value(long n) {
        this(new Long(n));
    }
    public Value(Long n) {
        this(n,4, classForType(4));
    }
    public Value(Integer n) {
        this(n,2, classForType(2));
    }


    public Object getObject() { return object; }
    /**
     * Each typed getter casts the stored object directly, so it works only when the object has
     * that exact wrapper class; getInt on a Long or on the NULL marker throws ClassCastException.
     * Convert first with the matching convertTo method.
     */
    public int getInt(){ return ( ( Integer ) getObject() ).intValue(); }
    public float getFloat() {return ( ( Float ) getObject() ).floatValue();}
    public long getLong() { return ( ( Long ) getObject() ).longValue(); }
    public double getDouble(){return ( ( Double ) getObject() ).doubleValue(); }
    public BigDecimal getBigDecimal(){return ( ( BigDecimal ) getObject() ); }
    public Boolean getBoolean() { return ( ( Boolean ) getObject() ); }
    /**
     * Works for any stored object, including the NULL marker, because it only calls toString.
     */
    public String getString(){ return getObject().toString(); }
    public java.util.Date getDateTime(){ return (java.util.Date) getObject(); }


    /**
     * These defaults apply before every constructor body runs; they describe a NULL of code 11
     * whose class is the cached objectClass, initialized to Object.class.
     */
    Object object = NullValue.getNullValue();
    int type = 11;
    Class valueClass = objectClass == null ? (objectClass = loadClass( strings[2] )) : objectClass;

    public int getType(){ return type; }

    /**
     * Code 11 covers anything outside the fixed scalar codes, including Boolean values produced by
     * convertToBooleanValue.
     */
    public boolean isObject()
    {
        return (getType() == 11);
    }

    /**
     * Joins the object's text, a separator entry from the string table and the numeric code.
     */
    public String toString(){
        return  (getObject().toString()+ strings[14] +getType());
    }

    // устанавливаем класс объекта
    public void setValueClass(Class cClass) {
        // Only the float, int, long and double primitives are mapped to their wrappers through the
        // cached class fields; every other class, boolean.class included, is stored unchanged.
        // Example: long.class is stored as Long.class.
        Class c = cClass;
        if (c == float.class){
            c = floatClass == null ? (floatClass = loadClass( strings[10] )) : floatClass;
        }
        else
            if (c == int.class){
                c = integerClass == null ? (integerClass = loadClass( strings[8] )) : integerClass;
            }
            else
                if (c == long.class){
                    c = longClass == null ? (longClass = loadClass( strings[11] )) : longClass;
                }
                else
                    if (c == double.class){
                        c = doubleClass == null ? (doubleClass = loadClass( strings[7] )) : doubleClass;
                    }

        // приведение float double int long к соответствующим классам Float Double Integer Long
        this.valueClass = c;
    }
    // возвращает класс-обертку типа объекта
    public Class getValueClass() { return valueClass; }

    // создать копию Value
    public Object clone(){ return new Value(getObject(),getType(), getValueClass()); }

    // конвертировать в тип String
    public void convertToStringValue() throws SQLEngineException
    {
        // The original object is kept in o so the error message can show it; a value already of
        // code 0 is left untouched, and a NULL keeps its marker but becomes typed as String.
        Object o = getObject();
        if (getType() == 0) return;
        try{
            setType(0);
            setValueClass(classForType(0));
            if (!isNull())
            {
                setObject(o.toString());
            }
        }
        catch (Exception e)
        {
            throw new SQLEngineException(strings[0] +o.toString() + strings[21]);
        }
    }

    // конвертировать в тип int
    public void convertToIntValue() throws SQLEngineException
    {
        // Code and class are saved first because they are switched to Integer before converting
        // and the catch block puts these saved values back; the object is replaced only as the
        // last step of each branch, so after a failure the whole value is as it was.
        Object o = getObject();
        int type = getType();
        Class valueClass = getValueClass();
        if (type == 2) return;
        try{
            setType(2);
            setValueClass(classForType(2));

            // A NULL marker is left in place, so converting a NULL only retypes it.
            if (!isNull())
            {

                switch (type){
                    // The cast truncates toward zero: Float 3.9 gives 3 and -3.9 gives -3;
                    // out-of-range values clamp to Integer.MAX_VALUE or MIN_VALUE and NaN becomes
                    // 0.
                    case 1 :                            Float f = (Float) o;
                                                        setObject(new Integer((int) f.floatValue()));
                                                        break;

                    case 5 :                            Double d = (Double) o;
                                                        setObject(new Integer((int)d.doubleValue()));
                                                        break;
                    // BigDecimal.intValue drops the fraction and, like the long cast below, keeps
                    // only the low 32 bits when out of range, so 4294967297 becomes 1.
                    case 7:                             BigDecimal b = (BigDecimal) o;
                                                        setObject(new Integer(b.intValue()));
                                                        break;
                    case 4 :                            Long n = (Long) o;
                                                        setObject(new Integer((int) n.longValue()));
                                                        break;
                    // Code 11 values of class Boolean map true to 1 and false to 0; any other
                    // object is parsed from its trimmed text.
                    case 11:                            if (valueClass == (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass)){
                                        Boolean b1 = (Boolean) o;
                                        if (b1.booleanValue())
                                            setObject(new Integer(1));
                                        else
                                            setObject(new Integer(0));
                                    }
                                    else
                                    {
                                        setObject(new Integer(o.toString().trim()));
                                    }
                                    break;
                    // Strings, dates and other codes are parsed from trimmed text: " 42 " gives
                    // 42, while "4.2" or a date string throws NumberFormatException, which the
                    // catch turns into SQLEngineException.
                    default: setObject(new Integer(o.toString().trim()));
                             break;
                }
            }
        }
        catch (Exception e)
        {
            // Restoring code and class keeps the value consistent with its unchanged object while
            // the exception propagates.
            setType(type);
            setValueClass(valueClass);
            throw new SQLEngineException(strings[0]+o.toString() + strings[20]);
        }
    }
    // конвертировать в тип Long
    public void convertToLongValue() throws SQLEngineException
    {
        // Follows the same save, retype, convert and restore-on-failure pattern as
        // convertToIntValue, with Long as the target.
        Object o = getObject();
        int type = getType();
        Class valueClass = getValueClass();
        if (type == 4) return;
        try{
            setType(4);
            setValueClass(classForType(4));

            if (!isNull())
            {

                switch (type){
                    // Float.longValue truncates toward zero, so 2.7 becomes 2; widening an Integer
                    // in case 2 is exact.
                    case 1 :                            Float f = (Float) o;
                                                        setObject(new Long(f.longValue()));
                                                        break;

                    case 5 :                            Double d = (Double) o;
                                                        setObject(new Long(d.longValue()));
                                                        break;
                    case 7:                             BigDecimal b = (BigDecimal) o;
                                                        setObject(new Long(b.longValue()));
                                                        break;
                    case 2 :                            Integer n = (Integer) o;
                                                        setObject(new Long(n.longValue()));
                                                        break;
                    case 11:                            if (valueClass == (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass)){
                                        Boolean b1 = (Boolean) o;
                                        if (b1.booleanValue())
                                            setObject(new Long(1));
                                        else
                                            setObject(new Long(0));
                                    }
                                    else
                                    {
                                        setObject(new Long(o.toString().trim()));
                                    }
                                    break;
                    default:
                             // Text such as "12345678901" parses even though it exceeds the int
                             // range; a decimal point still makes parsing fail.
                             setObject(new Long(o.toString().trim()));
                             break;
                }
            }
        }
        catch(Exception e)
        {
            setType(type);
            setValueClass(valueClass);
            throw new SQLEngineException(strings[0]+o.toString() + strings[13]);
        }
    }

    // конвертировать в тип Double
    public void convertToDoubleValue() throws SQLEngineException
    {
        // Same pattern as the other numeric conversions, with Double as the target.
        Object o = getObject();
        int type = getType();
        Class valueClass = getValueClass();
        if (type == 5) return;
        try{
            setType(5);
            setValueClass(classForType(5));

            if (!isNull())
            {

                switch (type)
                {
                    // Going through the Float's decimal text keeps its printed form: 0.1f becomes
                    // the double 0.1 instead of 0.10000000149011612, which direct widening would
                    // give.
                    case 1:                             setObject(Double.valueOf(((Float) o).toString()));
                                                        break;
                    case 2:                             Integer i = (Integer) o;
                                                        setObject(new Double(i.doubleValue()));
                                                        break;
                    // Longs above 2^53 lose low-order digits when widened to double.
                    case 4:                             Long l = (Long) o;
                                                        setObject(new Double(l.doubleValue()));
                                                        break;
                    case 7:                             BigDecimal b = (BigDecimal) o;
                                                        setObject(new Double(b.doubleValue()));
                                                        break;
                    case 11:                            if (valueClass == (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass))
                                                        {
                                                            Boolean b1 = (Boolean) o;
                                                            if (b1.booleanValue())
                                                                setObject(new Double(1.0));
                                                            else
                                                                setObject(new Double(0.0));
                                                        }
                                                        else
                                                        {
                                                            // Non-Boolean objects are parsed by the Double
                                                            // string constructor, which also accepts forms such
                                                            // as "1e3", giving 1000.0.
                                                            setObject(new Double(o.toString().trim()));
                                                        }
                                                        break;
                    default:
                             setObject(new Double(o.toString().trim()));
                             break;
                }
            }
        }
        catch(Exception e)
        {
            setType(type);
            setValueClass(valueClass);
            throw new SQLEngineException(strings[0]+o.toString() + strings[5]);
        }
    }
    // конвертировать в Float
    public void convertToFloatValue() throws SQLEngineException
    {
        // Same pattern once more, with Float as the target.
        Object o = getObject();
        int type = getType();
        Class valueClass = getValueClass();
        if (type == 1) return;
        try{
            setType(1);
            setValueClass(classForType(1));

            if (!isNull())
            {
                // There is no BigDecimal case, so code 7 values fall to the default and are parsed
                // from their text; 1.25 becomes 1.25f.
                switch (type){
                    case 2:                             Integer i = (Integer) o;
                                                        setObject(new Float(i.floatValue()));
                                                        break;
                    case 4:                             Long l = (Long) o;
                                                        setObject(new Float(l.floatValue()));
                                                        break;

                    // Narrowing rounds to the nearest float, and doubles beyond the float range
                    // become infinity.
                    case 5:                             Double d = (Double) o;
                                                        setObject(new Float(d.floatValue()));
                                                        break;

                    case 11:                            if (valueClass == (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass)){
                                        Boolean b1 = (Boolean) o;
                                        if (b1.booleanValue())
                                            setObject(new Float(1.0));
                                        else
                                            setObject(new Float(0.0));
                                    }
                                    else
                                    {
                                        setObject(new Float(o.toString().trim()));
                                    }
                                    break;
                    default:
                             setObject(new Float(o.toString().trim()));
                             break;
                }
            }
        }
        catch(Exception e)
        {
            setType(type);
            setValueClass(valueClass);
            throw new SQLEngineException(strings[0]+o.toString() + strings[26]);
        }
    }
    // конвертировать в BigDecimal
    public void convertToBigDecimalValue() throws SQLEngineException
    {
        // Same pattern, with BigDecimal as the target.
        Object o = getObject();
        int type = getType();
        Class valueClass = getValueClass();
        if (type == 7) return;
        try{
            setType(7);
            setValueClass(classForType(7));

            if (!isNull())
            {
                switch (type)
                {
                    // Integers and longs convert exactly through valueOf.
                    case 2:                             setObject(BigDecimal.valueOf((( Integer )o).intValue()));
                                                        break;
                    case 4:                             setObject(BigDecimal.valueOf((( Long )o).longValue()));
                                                        break;

                    // Building from the double's text gives exactly 0.1 for 0.1, rather than the
                    // long binary expansion new BigDecimal(0.1) would produce.
                    case 5:                             setObject(new BigDecimal(((Double) o).toString()));
                                                        break;
                    case 1:                             setObject(new BigDecimal(((Float) o).toString()));
                                                        break;
                    case 11:                            if (valueClass == (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass))
                                                        {
                                                            Boolean b1 = (Boolean) o;
                                                            // new BigDecimal(1.0) has value 1 with scale 0, so
                                                            // Booleans become 1 or 0.
                                                            if (b1.booleanValue())
                                                                setObject(new BigDecimal(1.0));
                                                            else
                                                                setObject(new BigDecimal(0.0));
                                                        }
                                                        else
                                                        {
                                                            setObject(new BigDecimal(o.toString().trim()));
                                                        }
                                                        break;
                    // The BigDecimal constructor keeps the written scale, so "1.50" has scale 2,
                    // and non-numeric text fails into the catch below.
                    default:                            setObject(new BigDecimal(o.toString().trim()));
                }
            }
        }
        catch(Exception e)
        {
            setType(type);
            setValueClass(valueClass);
            throw new SQLEngineException(strings[0]+o.toString() + strings[5]);
        }
    }
    // конвертировать в тип Date
    public void convertToDateValue(String format) throws SQLEngineException
    {
        // Parses the object's text with a SimpleDateFormat built from the given pattern; a value
        // already of code 3 returns early, so a java.sql.Date stays as it is. An invalid pattern
        // or unparsable text lands in the catch.
        Object o = getObject();
        if (getType() == 3) return;
        try{
            setType(3);
            setValueClass(classForType(3));

            if (!isNull())
            {
                // A new formatter is built on every call, so no SimpleDateFormat instance is
                // shared between calls or threads.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                java.util.Date date = simpleDateFormat.parse(o.toString());
                setObject(date);
            }
        }
        catch(Exception e)
        {
            throw new SQLEngineException(strings[0]+o.toString() + strings[1]);
        }
    }

    // конвертировать в тип Date используя DateFormatter
    public void convertToDateValue() throws SQLEngineException
    {
        // Delegates with a freshly constructed DateFormatter, whose parsing decides which text
        // forms are accepted.
        convertToDateValue(new DateFormatter());
    }

    // конвертировать в тип Date используя DateFormatter
    public void convertToDateValue(DateFormatter dateFormatter) throws SQLEngineException
    {
        // Same flow as the pattern-based overload, with parsing left to the supplied
        // DateFormatter.
        Object o = getObject();
        if (getType() == 3) return;
        try{
            setType(3);
            setValueClass(classForType(3));

            if (!isNull())
            {
                java.util.Date date = dateFormatter.parseDate(o.toString());
                setObject(date);
            }
        }
        catch(Exception e)
        {
            throw new SQLEngineException(strings[0]+o.toString() + strings[1]);
        }
    }

    // конвертировать объект к заданному типу
    public void convertToObjectValue(Column column) throws SQLEngineException
    {
        // Nothing happens when the value is already code 11 with exactly the column's class. A
        // Boolean column triggers text-to-Boolean conversion; otherwise the object is kept and
        // only relabelled, which needs the current class to be the column class or a subclass of
        // it.
        int type = getType();
        Class valueClass = getValueClass();
        if (type != 11 || valueClass != column.getColumnClass())
        {
           if (column.getColumnClass() == (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass))
           {
                convertToBooleanValue();
           }
           else
                // проверям подклассы
                if (isAssignableFromClass(valueClass,column.getColumnClass()))
                {
                    // Only code and class change: a java.sql.Date value for a java.util.Date
                    // column passes because java.sql.Date extends java.util.Date, and its object
                    // stays a java.sql.Date.
                    setType(11);
                    setValueClass(column.getColumnClass());
                }
                else throw new SQLEngineException(strings[23]+valueClass+strings[22]+column.getColumnClass());
        }
    }
    // проверка что объект c подкласов с
    private static boolean isAssignableFromClass(Class c, Class sc)
    {
        // Walks the superclass chain of c looking for sc; interfaces are not examined, so Integer
        // matches Number or Object but not Comparable.
        if (c == sc)
            return true;
        Class parent = c.getSuperclass();
        while (parent!= null)
        {
            if (parent == sc) return true;
            parent = parent.getSuperclass();
        }
        return false;
    }
    // конвертировать в значение заданного типа
    public void convertType(int type) throws SQLEngineException
    {
        // The default DateFormatter matters only when the target is code 3.
        convertType(type,new DateFormatter());
    }
    // конвертировать в значение заданного типа
    public void convertType(int type,DateFormatter dateFormatter) throws SQLEngineException{
      // Dispatches on the target code; 11 and any code without a converter, such as 6, end in the
      // default branch's exception.
      switch(type){
          case 0 :                      convertToStringValue(); break;
          case 2 :                      convertToIntValue(); break;
          case 1 :                      convertToFloatValue(); break;
          case 3:                       convertToDateValue(dateFormatter);break;
          case 4:                       convertToLongValue(); break;
          case 5 :                      convertToDoubleValue(); break;
          case 7: convertToBigDecimalValue(); break;
          default: throw new SQLEngineException(strings[3]);
      }
    }
    // конвертировать в тип boolean
    public void convertToBooleanValue() throws SQLEngineException
    {
        // The target is code 11 with class Boolean; a value that already has both is left
        // unchanged.
        int type = getType();
        Class valueClass = getValueClass();
        if (type != 11 || valueClass != (booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass))
        {
            // Code and class are switched before the object is inspected, so an existing Boolean
            // or a NULL marker keeps its object but is now typed Boolean.
            setType(11);
            setValueClass(booleanClass == null ? (booleanClass = loadClass( strings[4] )) : booleanClass);
            Object o = getObject();
            if (o instanceof Boolean || isNull()) return;
            // The object's text decides the result: a match with one of the listed literals or
            // string-table entries (some compared ignoring case) gives true and any other text
            // gives false, so this conversion never fails.
            String value = o.toString();
            if (value.equals("") || value.equals( strings[17] ) ||
                 value.equalsIgnoreCase( strings[18] )
                 || value.equalsIgnoreCase("")
            )
                setObject(new Boolean(true));
           else
               setObject(new Boolean(false));
        }
    }
    // конвертировать к заданному типу Column
    public void convertType(Column column) throws SQLEngineException
    {
        // Like convertType(int), builds a fresh default DateFormatter per call.
        convertType(column,new DateFormatter());
    }
    // конвертировать к заданному типу Column
    public void convertType(Column column, DateFormatter format) throws SQLEngineException
    {
        // Column kinds other than 11 reuse the scalar conversions by code; kind 11 compares
        // classes through convertToObjectValue.
        if (column.getKind() != 11)
            convertType(column.getKind(),format);
        else
            convertToObjectValue(column);
    }
    // проверка Value на NULL значение
    public boolean isNull(){
        // The marker is the only representation of NULL here, so a value built or set with a null
        // object reports true.
        return getObject() instanceof NullValue;
    }

    /**
     * Cached class fields, each initialized directly; the loadClass fallback in the expressions
     * that read them runs only if one of them is null.
     */
    static Class utilDateClass = java.util.Date.class;
    static Class booleanClass = Boolean.class;
    // класс-обертка для заданного типа
    static Class classForType(int type)
    {
        // Codes without a case, including 11, keep the default Object class.
        Class c = objectClass == null ? (objectClass = loadClass( strings[2] )) : objectClass;
        switch(type)
        {
            case 0 : c = stringClass == null ? (stringClass = loadClass( strings[6] )) : stringClass;break;
            case 2 : c = integerClass == null ? (integerClass = loadClass( strings[8] )) : integerClass;break;
            case 1 : c = floatClass == null ? (floatClass = loadClass( strings[10] )) : floatClass;break;
            case 5 : c = doubleClass == null ? (doubleClass = loadClass( strings[7] )) : doubleClass;break;
            case 4 : c = longClass == null ? (longClass = loadClass( strings[11] )) : longClass;break;
            case 3: c = utilDateClass == null ? (utilDateClass = loadClass( strings[12] )) : utilDateClass;break;
            case 7: c = bigDecimalClass == null ? (bigDecimalClass = loadClass( strings[9] )) : bigDecimalClass;break;
        }
        return c;
    }

    // возвращаем тип в соответствии с классом-оберткой типа
    static int typeForValue(Object object)
    {
        // Checks use instanceof in order, so subclasses count: a java.sql.Date or
        // java.sql.Timestamp matches java.util.Date and gets code 3, while a Boolean or any other
        // object gets 11.
        int type = 11;
        if (object instanceof Integer)            type = 2;
        else if (object instanceof Float)         type = 1;
        else if (object instanceof Long)          type = 4;
        else if (object instanceof Double)        type = 5;
        else if (object instanceof BigDecimal)    type = 7;
        else if (object instanceof String)        type = 0;
        else if (object instanceof java.util.Date) type = 3;
        else if (object instanceof java.sql.Date)  type = 3;
        return type;
    }

    // возвращаем тип int константы по java классу
    static int typeForClass(Class cls)
    {
        // Unlike typeForValue this compares classes by identity, so only the listed classes and
        // the float, int, long and double primitives are recognized; a subclass such as
        // java.sql.Timestamp yields 11.
        int type = 11;
        if (cls == (floatClass == null ? (floatClass = loadClass( strings[10] )) : floatClass) || cls == float.class) type = 1;
        else if (cls == (integerClass == null ? (integerClass = loadClass( strings[8] )) : integerClass) || cls == int.class) type = 2;
        else if (cls == (longClass == null ? (longClass = loadClass( strings[11] )) : longClass) || cls == long.class) type = 4;
        else if (cls == (doubleClass == null ? (doubleClass = loadClass( strings[7] )) : doubleClass) || cls == double.class) type = 5;
        else if (cls == (bigDecimalClass == null ? (bigDecimalClass = loadClass( strings[9] )) : bigDecimalClass)) type = 7;
        else if (cls == (stringClass == null ? (stringClass = loadClass( strings[6] )) : stringClass)) type = 0;
        else if (cls == (utilDateClass == null ? (utilDateClass = loadClass( strings[12] )) : utilDateClass) || cls == (sqlDateClass == null ? (sqlDateClass = loadClass( strings[25] )) : sqlDateClass) ) type = 3;
        return type;
    }

    static Class loadClass( String className )
    {
        try
        {
            // Class.forName also initializes the class; a missing class is rethrown as
            // NoClassDefFoundError with the same message, so callers handle no checked exception.
            return Class.forName( className );
        }
        catch ( ClassNotFoundException ex )
        {
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

    static Class stringClass = String.class;
    static Class integerClass = Integer.class;
    static Class floatClass = Float.class;
    static Class doubleClass = Double.class;
    static Class longClass = Long.class;
    static Class bigDecimalClass = BigDecimal.class;
    static Class objectClass = Object.class;
    static Class sqlDateClass = java.sql.Date.class;

    // создает экземпляр Value с задаными значениями null
    public static Value createNullValue(int type)
    {
        // Passing null stores the NULL marker, and the class comes from classForType(type).
        return new Value(null,type);
    }
    // выполняем инструкцию (int oper) над Value
    // 2 - Add
    // 3 - Sub
    // 4 - Mult
    // 5 - Div
    public static Value execInstr(Value op1,Value op2,int oper) throws Exception
    {
        // A NULL in either operand gives a NULL typed like op1, without any arithmetic.
        if (op1.isNull() || op2.isNull())
            return createNullValue(op1.getType());
        // The chain below promotes one operand so both share a type: Integer meeting Long, Float,
        // Double or BigDecimal, Long or Float meeting Double or BigDecimal, and Double meeting
        // BigDecimal promote op1; Long meeting Float moves both to Double. Otherwise op2 takes
        // op1's type, so Integer 3 with String "5" makes op2 Integer 5. These conversions modify
        // the caller's Value objects in place.
        Value result = null;
        // pre
        if (op1.getType() == 2 && (op2.getType() == 4 || op2.getType() == 1 || op2.getType() == 5 || op2.getType() == 7))
        {
            // Example: op1 Integer 7 and op2 Double 2.5 with oper 4 turn op1 into Double 7.0, and
            // the result is Double 17.5.
            op1.convertType(op2.getType());
        }
        else if (op1.getType() == 4 && op2.getType() == 1)
        {
            // Both move to Double because a float cannot hold every long exactly.
            op1.convertType(5);
            op2.convertType(5);
        }
        else if (op1.getType() == 4 && (op2.getType() == 5 || op2.getType() == 7))
        {
            op1.convertType(op2.getType());
        }
        else if (op1.getType() == 1 && (op2.getType() == 5 || op2.getType() == 7))
        {
            op1.convertType(op2.getType());
        }
        // decimal and double
        else if (op1.getType() == 5 && op2.getType() == 7)
        {
            op1.convertType(op2.getType());
        }
        else
        {
            op2.convertType(op1.getType());
        }

        // The branch follows op1's type after promotion; codes 3 and 11, such as dates or
        // Booleans, reach the default exception. An oper outside 2 to 5 leaves op1's value
        // unchanged in the result.
        switch(op1.getType()){
            case 0 :{
                String op1Value = op1.getString();
                String op2Value = op2.getString();
                // For strings only oper 2 acts, appending op2's text; other operators return op1's
                // text unchanged.
                if (oper == 2)
                    op1Value += op2Value;
                result = new Value(op1Value);
            } break;
            case 1: {
                float op1Value = op1.getFloat();
                float op2Value = op2.getFloat();
                if (oper == 2)
                    op1Value += op2Value;
                else if (oper == 3)
                    op1Value -= op2Value;
                else if (oper == 4)
                    op1Value *= op2Value;
                else if (oper == 5)
                    op1Value /= op2Value;
                result = new Value(op1Value);
            }
            break;
            case 2:{
                int op1Value = op1.getInt();
                int op2Value = op2.getInt();
                // int arithmetic wraps on overflow and divides by truncation, so 7 / 2 gives 3,
                // and division by zero throws ArithmeticException.
                if (oper == 2)
                    op1Value += op2Value;
                else if (oper == 3)
                    op1Value -= op2Value;
                else if (oper == 4)
                    op1Value *= op2Value;
                else if (oper == 5)
                    op1Value /= op2Value;
                result = new Value(op1Value);
            }
            break;
            case 4:{
                long op1Value = op1.getLong();
                long op2Value = op2.getLong();
                if (oper == 2)
                    op1Value += op2Value;
                else if (oper == 3)
                    op1Value -= op2Value;
                else if (oper == 4)
                    op1Value *= op2Value;
                else if (oper == 5)
                    op1Value /= op2Value;
                result = new Value(op1Value);
            }
            break;
            case 5:{
                double op1Value = op1.getDouble();
                double op2Value = op2.getDouble();
                // Double division by zero yields infinity or NaN instead of throwing.
                if (oper == 2)
                    op1Value += op2Value;
                else if (oper == 3)
                    op1Value -= op2Value;
                else if (oper == 4)
                    op1Value *= op2Value;
                else if (oper == 5)
                    op1Value /= op2Value;
                result = new Value(op1Value);
            }
            break;

            case 7: {
                BigDecimal op1Value = op1.getBigDecimal();
                BigDecimal op2Value = op2.getBigDecimal();
                // Division uses MathContext.DECIMAL64, 16 significant digits rounded half-even, so
                // 1 / 3 gives 0.3333333333333333 instead of failing on a non-terminating
                // expansion; division by zero still throws ArithmeticException.
                if (oper == 2)
                    op1Value = op1Value.add(op2Value);
                else if (oper == 3)
                    op1Value = op1Value.subtract(op2Value);
                else if (oper == 4)
                    op1Value = op1Value.multiply(op2Value);
                else if (oper == 5)
                    op1Value = op1Value.divide(op2Value, MathContext.DECIMAL64);
                result = new Value(op1Value);
            }
            break;

            default :throw new Exception(strings[19]);
        }

        return result;
    }
    public int hashCode()
    {
        // With ignoreCase set, strings hash by their upper-cased form so that "abc" and "ABC",
        // which compareTo treats as equal, share a hash; a NULL hashes through the marker object.
        if (object instanceof String && ignoreCase)
        {
            return (((String) object).toUpperCase()).hashCode();
        }
        else
        return object.hashCode();
    }

    public boolean equals(Object obj){
        if (obj == null)
            return false;

        // obj is expected to be a Value. Two NULLs are equal, while a NULL against a non-NULL
        // yields a null Boolean and hence false.
        Value b2 = (Value) obj;
        if (isNull() && b2.isNull())
        {
            return true;
        }
        Boolean bool = null;
        try{
            // The clone absorbs the type conversion compareTo applies to its argument, so
            // comparing Integer 1 with Long 1 converts only the copy; a failed conversion or
            // incomparable objects make the values unequal.
            bool = compareSupportNull(this,(Value) b2.clone(),0);
        }
        catch (Exception e)
        {
            return false;
        }
        return ((bool != null) && bool.booleanValue());
    }

    int compareTo(Value op2) throws Exception
    {
        // op2 is converted in place to this value's type, so later uses of op2 see the new type;
        // this Integer 5 and op2 String "5" compare equal once op2 becomes Integer 5. A failed
        // conversion propagates as SQLEngineException.
        int compare = 0;
        // делаем тепы одинаковыми
        int thisType = getType();
        if (thisType != op2.getType())
        {
            op2.convertType(thisType);
        }

        Object op1Object = getObject();
        Object op2Object = op2.getObject();

        // отдельно boolean выполняется
        if (op1Object instanceof Boolean && op2Object instanceof Boolean)
        {
            // false orders before true, giving -1, 0 or 1.
            boolean op1Value = ((Boolean) op1Object).booleanValue();
            boolean op2Value = ((Boolean) op2Object).booleanValue();
            if (op1Value == op2Value)
            {
                compare = 0;
            }
            else if (op1Value)
            {
                compare = 1;
            }
            else compare = -1;
            return compare;
        }
        else
        {
            // строки без учета регистра
            if (op1Object instanceof String && op2Object instanceof String && ignoreCase)
            {
                // Upper-casing both sides makes "abc" and "ABC" compare as 0.
                return ((String) op1Object).toUpperCase().compareTo(
                        ((String) op2Object).toUpperCase()) ;
            }
            // для всех классов выполняются
            try
            {
                // Any other object must be Comparable with the converted op2; a non-Comparable
                // object or a leftover class mismatch between code-11 values raises an exception,
                // reported as SQLEngineException naming op1's class.
                compare = ((Comparable)op1Object).compareTo(op2Object);
            }
            catch (Exception ex)
            {
                throw new SQLEngineException(
                        strings[15]+op1Object.getClass().getName()
                    + strings[16]);
            }
        }

        return compare;
    }
    // выполняем сравнение двух Value по оператору компарации, учитывая значения NULL!
    public static Boolean compareSupportNull(Value op1,Value op2, int compOper) throws Exception
    {
        // если один из операторов null, то возвращаем null
        if (op1.isNull() || op2.isNull())
        {
           // Any comparison with NULL yields null, neither true nor false, as in SQL three-valued
           // logic.
           return null;
        }
        boolean bool = compareWithOperator(op1,op2,compOper);
        // The boxed constants avoid allocating a new Boolean per comparison.
        return bool?Boolean.TRUE:Boolean.FALSE;
    }

    static boolean compareWithOperator(Value op1, Value op2, int compOper)  throws Exception
    {
       // Each case calls op1.compareTo(op2), so op2 is converted to op1's type before the test.
       boolean compResult = false;

       // поддерживаемые комперации
        switch (compOper)
        {
            // Although listed first, the default branch applies only to codes other than 0 to 5.
            default : throw new Exception(strings[24] );
            case 0 :   compResult = op1.compareTo(op2) == 0; break;  // =

            case 1 :   compResult = op1.compareTo(op2) >= 0; break;  // >=

            case 2 :   compResult = op1.compareTo(op2) <= 0; break;  // <=

            case 3 :  compResult = op1.compareTo(op2) > 0; break;    // >

            case 4 :  compResult = op1.compareTo(op2) < 0; break;    // <

            case 5 :  compResult = op1.compareTo(op2) != 0; break;   // <>
        }

        return compResult;
    }



    /**
     * Table of 27 interned texts used in messages and by the class-loading fallbacks; filled once
     * by the static block below.
     */
    private static String[] strings;
    static
      {
        String[] S = new String[27];
        String[] E = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // расшифровка строк
        for (int I = 0; I < E.length; I++)
        {
            // Character L of each entry is XOR-ed with a key picked by L modulo 5 from the
            // sequence 12, 64, 31, 122, 89, and the result is interned, so equal texts share one
            // String instance.
            char[] C = E[I].toCharArray();
            for (int L = 0; L < C.length; L++)
            {
                int key;
                switch (L % 5)
                {
                    case 0: key = 12; break;
                    case 1: key = 64; break;
                    case 2: key = 31; break;
                    case 3: key = 122; break;
                    default: key = 89; break;
                }
                C[L] ^= key;
            }
            S[I] = new String(C).intern();
        }
        // The array is assigned only after every entry has been processed.
        strings = S;
      }
}
