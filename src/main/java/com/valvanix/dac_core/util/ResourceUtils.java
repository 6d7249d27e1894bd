package com.valvanix.dac_core.util;

import com.valvanix.dac_core.common.callback.Task;
import com.valvanix.dac_core.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipFile;

/**
 * <b>Arrays</b> -- Użytkowe metody przydatne w takich przypadkach jak operacje na tablicach, sprawdzanie istnienia wartości w przekazanych danych.
 * <p/>
 * <b>CharSequence</b> -- Applies to all objects that represent sequences of characters. These objects
 * are:
 * <ul>
 * <li><b>String</b></li>
 * <li><b>StringBuffer</b></li>
 * <li><b>CharBuffer</b></li>
 * <li><b>StringBuilder</b></li>
 * </ul>
 * <p/>
 */
public final class ResourceUtils
{
    private static final String TAG = ResourceUtils.class.getSimpleName();

    private ResourceUtils()
    {
    }

    /**
     * Zwraca wartości podane w elementach kolekcji jako tekst, gdzie elementy są oddzielone przecinkiem. Parsowanie wartości każdego elementu robić poprzez {@link Object#toString()}.
     *
     * @param iterable Kolekcja, z której mają zostać użyte elementy.
     * @return Tekst podanych elementów z kolekcji oddzielonych przecinkiem lub "null" dla pustej referencji.
     */
    public static String join(Iterable<?> iterable)
    {
        // A null collection gives the text "null", and an empty one gives "". Each item goes
        // through string concatenation, so a null item also appears as "null". Example: [1, 2, 3]
        // gives "1, 2, 3".
        if (iterable == null) return "null";
        else
        {
            String temp = "";
            // This flag stays false until the first item has been added, so no separator comes
            // before the first item.
            boolean add = false;
            for (Object item : iterable)
            {
                if (add) temp += ", ";
                else add = true;

                temp += item;
            }
            return temp;
        }
    }

    /**
     * Bezpiecznie zamyka elementy.
     * <p>
     * Po sprawdzeniu wartości obiektu, wykorzystywane są ostatecznie następujące bazowe klasy (interfejsy) do zamykania obiektów bezpiecznie:
     * <ul>
     * <li>Task</li>
     * <li> Closeable </li>
     * <li>File (usuwany)</li>
     * <li>Statement</li>
     * <li>ResultSet</li>
     * <li>Connection</li>
     * <li>ZipFile</li>
     * </ul>
     * @param object Element, który ma zostać bezpiecznie zamknięty.
     */
    public static void closeQuietly(Object object)
    {
        // The object is wrapped in an array so that the varargs overload is called. Passing it
        // bare would resolve to this same method again.
        if(object != null) closeQuietly(new Object[]{object});
    }

    /**
     * Bezpiecznie zamyka elementy.
     * <p>
     * Po sprawdzeniu wartości obiektu, wykorzystywane są ostatecznie następujące bazowe klasy (interfejsy) do zamykania obiektów bezpiecznie:
     * <ul>
     * <li>Task</li>
     * <li> Closeable </li>
     * <li>File (usuwany)</li>
     * <li>Statement</li>
     * <li>ResultSet</li>
     * <li>Connection</li>
     * <li>ZipFile</li>
     * </ul>
     * @param objects Elementy, które mają zostać bezpiecznie zamknięte.
     */
    public static void closeQuietly(Object... objects)
    {
        if (objects == null) return;

        // The type checks are independent, not else-if. An object that matches several types gets
        // every matching action. For example, ZipFile is also Closeable, so close() runs in the
        // Closeable branch and again in the ZipFile branch.
        for (Object obj : objects)
        {
            if (obj == null) continue;

            if (obj instanceof Task)
            {
                Task t = (Task) obj;
                try
                {
                    t.run();
                } catch (Exception ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + Task.class.getName(), ex);
                }
            }

            if (obj instanceof Closeable)
            {
                Closeable c = (Closeable) obj;
                // Only IOException is caught here. An unchecked exception from close() leaves the
                // loop, and the remaining objects are not handled.
                try
                {
                    c.close();
                } catch (IOException ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + IOException.class.getName(), ex);
                }
            }

            // A File is deleted, recursively, rather than closed.
            if (obj instanceof File)
            {
                File f = (File) obj;
                try
                {
                    FileUtils.deleteRecursively(f);
                } catch (Exception ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + File.class.getName(), ex);
                }
            }

            if (obj instanceof Statement)
            {
                Statement s = (Statement) obj;
                try
                {
                    s.close();
                } catch (Exception ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + Statement.class.getName(), ex);
                }
            }

            if (obj instanceof ResultSet)
            {
                ResultSet s = (ResultSet) obj;
                try
                {
                    s.close();
                } catch (Exception ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + ResultSet.class.getName(), ex);
                }
            }

            if (obj instanceof Connection)
            {
                Connection c = (Connection) obj;
                try
                {
                    c.close();
                } catch (Exception ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + Connection.class.getName(), ex);
                }
            }

            if (obj instanceof ZipFile)
            {
                ZipFile zf = (ZipFile) obj;
                try
                {
                    zf.close();
                } catch (IOException ex)
                {
                    Logger.warn(TAG, "Błąd podczas zamykania obiektu " + ZipFile.class.getName(), ex);
                }
            }
        }
    }

    public static boolean hasText(CharSequence sequence)
    {
        // This checks length only, so a string made only of spaces counts as having text.
        return (sequence != null && sequence.length() > 0);
    }

    public static boolean stringsEqual(String str_a, String str_b)
    {
        return stringsEqualOptions(str_a, str_b, false, false);
    }

    public static boolean stringsEqualOptions(String str_a, String str_b, boolean ignore_case, boolean interpunct_blank_as_null)
    {
        //warunek 1
        boolean a, b;
        // When the flag is set, emptiness is decided by EmptyCheck.isEmpty, and two values judged
        // empty are equal. Otherwise only null counts as empty.
        if (interpunct_blank_as_null)
        {
            a = EmptyCheck.isEmpty(str_a);
            b = EmptyCheck.isEmpty(str_b);
        } else
        {
            a = (str_a == null);
            b = (str_b == null);
        }
        // When exactly one side is empty, the result is false.
        if (a && b) return true;
        //warunek 2
        if ((a && !b) || (!a && b)) return false;
        //warunek 3
        if (ignore_case)
        {
            // Both values are upper-cased with the default locale before they are compared.
            String str_a_up = str_a.toUpperCase();
            String str_b_up = str_b.toUpperCase();
            return str_a_up.equals(str_b_up);
        } else
        {
            return str_a.equals(str_b);
        }
    }


    public static boolean hasValues(long[] arr)
    {
        return arr != null && arr.length > 0;
    }

    public static long[] append(long[] array, long value)
    {
        // A null array is treated as empty. A new array is always returned, so each call copies
        // every element.
        long[] base = (array == null) ? new long[]{} : array;
        long[] toAdd = new long[]{value};
        return ResourceUtils.concat(base, toAdd);
    }

    public static long[] concat(long[] first, long[] second)
    {
        // Both arrays must be non-null. The inputs are not modified. Example: {1, 2} and {3} give
        // {1, 2, 3}.
        int lenFirst = first.length;
        int lenSecond = second.length;
        long[] result = new long[lenFirst + lenSecond];

        System.arraycopy(first, 0, result, 0, lenFirst);
        System.arraycopy(second, 0, result, lenFirst, lenSecond);

        return result;
    }

    public static boolean hasContent(CharSequence cs)
    {
        return !EmptyCheck.isEmpty(cs);
    }

    public static <T> boolean hasAtLeast(T[] arr, int elements)
    {
        // A null array gives false. A non-null array with elements <= 0 always gives true.
        return arr != null && arr.length >= elements;
    }

    public static <T> boolean hasElements(T[] arr)
    {
        return hasAtLeast(arr, 1);
    }

    public static String arrayToString(Object[] array)
    {
        // Null and empty arrays both give "", not "[]". Elements are joined with a comma and no
        // space, so {a, null} gives "[a,null]".
        if (array == null || array.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < array.length; i++)
        {
            Object current = array[i];
            builder.append(current != null ? current.toString() : "null");
            if (i != array.length - 1) builder.append(',');
        }
        builder.append(']');
        return builder.toString();
    }
}
