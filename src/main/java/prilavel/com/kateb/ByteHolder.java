/*
 * Mutable pair of a byte array, null at first, and a count.
 */
package prilavel.com.kateb;

final class ByteHolder
{
  public byte[] data = null;
  public int count;

  public ByteHolder()
  {
  }
}
