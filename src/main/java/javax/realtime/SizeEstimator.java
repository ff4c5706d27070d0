package javax.realtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Estimates the size of objects for which memory allocation is needed.
 */
public final class SizeEstimator
{

  private long estimate = 0;

  private static native int getGCArrayletSize();

  /**
   * This method allocates a new SizeEstimator
   * 
   */
  public SizeEstimator() {
  }

  /**
   * This method returns the estimated memory size needed for allocation in a
   * particular memory area.
   * 
   * @return A long with the estimated size.
   */
  public long getEstimate() {
    return estimate;
  }

  /**
   * This method increases the estimated consumption size by a given size for a
   * number of times.
   * 
   * @param c
   *          specify the class whose type is to be instantiated
   * @param number
   *          the number of objects of that type to account for.
   * @exception java.lang.IllegalArgumentException
   *              is thrown if the parameter is invalid or it is not in the
   *              appropriate state for the method call.
   */ 
  public void reserve(Class c, int number) {
    if (c == null) {
      throw new IllegalArgumentException("Null class");
    }
    // Each object is padded to 8 bytes before multiplying. For example, a class with one int and
    // one long field gives 8 + 4 + 8 = 20, aligned to 24, so number 3 adds 72. A primitive class
    // such as int gives 8 + 4 = 12, aligned to 16.
    estimate += (align8(objectOverheadImpl() + componentSizeImpl(c)) * number);
  }

  /**
   * This conservatively adds the amount of memory required for the parameter's
   * allocation.
   * 
   * @param s
   *          An object from the abstract class SizeEstimator, Specifying the
   *          size to add.
   * @exception java.lang.IllegalArgumentException
   *              is thrown if the parameter is invalid or it is not in the
   *              appropriate state for the method call.
   */
  public void reserve(SizeEstimator s) {
    if (s == null) {
      throw new IllegalArgumentException("Null SizeEstimator");
    }
    estimate += s.getEstimate();
  }

  /**
   * This conservatively adds the amount of memory required for the parameter's
   * allocation.
   * 
   * @param s
   *          An object from the abstract class SizeEstimator, Specifying the
   *          size to add.
   * @param number
   *          The number of times to account for the SizeEstimator
   * @exception java.lang.IllegalArgumentException
   *              is thrown if the parameter is invalid or it is not in the
   *              appropriate state for the method call.
   */
  public void reserve(SizeEstimator s, int number) {
    if (s == null) {
      throw new IllegalArgumentException("Null SizeEstimator");
    }
    estimate += (number * s.getEstimate());
  }

  /**
   * This adds the amount of memory required for an array of the specified
   * length.
   * 
   * @param length
   *          specifies the length of the array.
   */
  public void reserveArray(int length) {
    if (length < 0) {
      throw new IllegalArgumentException("Length is negative");
    }
    // Every element counts as a 4-byte reference. For example, length 3 gives 20 + 12 = 32 bytes,
    // and length 0 gives 20, aligned to 24.
    estimate += align8(arrayOverheadImpl() + ((long) referenceSizeImpl() * length));

  }

  /**
   * This adds the amount of memory required for an array of the specified
   * primitive type and length.
   * 
   * @param length
   *          specifies the length of the array.
   * @param c
   *          specifies the type of the array
   */
  public void reserveArray(int length, Class c) {
    if (length < 0) {
      throw new IllegalArgumentException("Length is negative");
    }
    if (c == null) {
      throw new IllegalArgumentException("Null type");
    }
    if (!c.isPrimitive()) {
      throw new IllegalArgumentException("Type not primitive");
    }
    // For example, a byte array of length 5 gives 20 + 5 = 25, aligned to 32. Primitive element
    // sizes are exact here, unlike field sizes in componentSizeImpl.
    estimate += align8(arrayOverheadImpl() + ((long) componentSizeImpl(c) * length));
  }

  /**
   * This method returns the size of given component, in bytes. For a primitive
   * type it is the size of that type; otherwise it is the sum of the sizes of
   * the non-static fields of the class and its superclasses.
   */
  int componentSizeImpl(Class c)  {
    if (c == byte.class) {
      return 1;
    } else if (c == boolean.class) {
      return 1;
    } else if (c == char.class) {
      return 2;
    } else if (c == short.class) {
      return 2;
    } else if (c == int.class) {
      return 4;
    } else if (c == float.class) {
      return 4;
    } else if (c == long.class) {
      return 8;
    } else if (c == double.class) {
      return 8;
    } else {
      Field [] f;
      
      int s = 0;
      do {
        try {
          f = c.getDeclaredFields();
        } catch (SecurityException e) {
          // Without permission for declared fields, only public fields are counted, so private and
          // protected fields drop out of the estimate.
          f = c.getFields();
        }
      
        for (int i = 0; i < f.length; i++) {
          // Non-static fields count 8 bytes if long or double and 4 bytes otherwise. Byte,
          // boolean, char, short and reference fields therefore all count as 4.
          if ((f[i].getModifiers() & Modifier.STATIC) != Modifier.STATIC) { // only count non-static objects
            if (f[i].getType() == long.class || f[i].getType() == double.class) {
              s += 8;
            } else {
              s += 4;
            }
          }
        }
        // Fields of every superclass are added; the loop ends when getSuperclass() returns null
        // after Object.
        c =c.getSuperclass();
          
      } while (null != c);
     
      return s;

    }
  }

  /**
   * The length of a reference, in bytes.
   * 
   * @return the length of a reference, in bytes
   */
  int referenceSizeImpl()  {
    return 4;
  }

  /**
   * length of header in bytes 
   */
  int objectOverheadImpl() {
    return 8;
  }

  /**
   * length of array header in bytes 
   */
  int arrayOverheadImpl() {
    return 20;
  }

  private static long align8(long val) {
    // For example, 20 % 8 = 4 gives padding 4 and a result of 24. For 24 the padding would be 8,
    // so the value is returned unchanged.
    long padding = 8 - (val % 8);
    if (padding == 8) {
      return val;
    }
     else {
      return (val + padding);
    }
  }

}
