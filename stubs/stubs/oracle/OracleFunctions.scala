/*
 * Stand-in for an Oracle database server, over H2: the built-in packages the statistics query
 * calls (UTL_RAW.CAST_TO_*, DBMS_STATS.CONVERT_RAW_TO_DATE), bound as H2 aliases by
 * OracleDictionary. Each decodes a RAW value (H2 VARBINARY, arriving as byte[]) from Oracle's
 * internal format; NULL or empty input gives NULL. HEXTORAW needs no alias: H2's own, in Oracle
 * mode, turns hex text into bytes and leaves bytes as they are, as Oracle does.
 */
package stubs.oracle

import java.math.{BigInteger, BigDecimal => JBigDecimal}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.sql.Timestamp
import java.time.LocalDateTime

object OracleFunctions {

  private def isNull(raw: Array[Byte]): Boolean = raw == null || raw.isEmpty

  /**
   * NUMBER: an exponent byte, then base-100 digits. 0x80 alone is zero. Positive numbers have
   * exponent byte 193 + e and digits stored as d + 1; negative numbers have 62 - e and digits
   * stored as 101 - d, closed by a 102 byte when shorter than 20 digits. The value is
   * the sum of d(i) * 100^(e - i). C1 02 is 1, C2 02 is 100, 3E 64 66 is -1.
   */
  def castToNumber(raw: Array[Byte]): JBigDecimal = if (isNull(raw)) null else {
    val bytes = raw.map(_ & 0xff)
    val positive = (bytes(0) & 0x80) != 0
    if (bytes(0) == 0x80) JBigDecimal.ZERO
    else if (bytes.length == 1 || (positive && bytes(0) == 0xff)) null // +/- infinity
    else {
      val exponent = if (positive) bytes(0) - 193 else 62 - bytes(0)
      val digits = bytes.tail.takeWhile(b => positive || b != 102).map(b => if (positive) b - 1 else 101 - b)
      val unscaled = digits.foldLeft(BigInteger.ZERO)((acc, d) => acc.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf(d)))
      val magnitude = new JBigDecimal(unscaled, 2 * (digits.length - 1 - exponent)).stripTrailingZeros
      val plain = if (magnitude.scale < 0) magnitude.setScale(0) else magnitude
      if (positive) plain else plain.negate
    }
  }

  /** VARCHAR2: bytes of the database character set, UTF-8 here (AL32UTF8). */
  def castToVarchar2(raw: Array[Byte]): String =
    if (isNull(raw)) null else new String(raw, StandardCharsets.UTF_8)

  /** NVARCHAR2: bytes of the national character set, AL16UTF16, i.e. big-endian UTF-16. */
  def castToNvarchar2(raw: Array[Byte]): String =
    if (isNull(raw)) null else new String(raw, StandardCharsets.UTF_16BE)

  /**
   * BINARY_DOUBLE: IEEE 754 big-endian with the sign bit flipped for non-negative values and every
   * bit inverted for negative ones, so the bytes sort like the numbers.
   */
  def castToBinaryDouble(raw: Array[Byte]): java.lang.Double = if (isNull(raw)) null else {
    val bits = ByteBuffer.wrap(raw).getLong
    java.lang.Double.longBitsToDouble(if (bits < 0) bits ^ Long.MinValue else ~bits)
  }

  /** BINARY_FLOAT: as BINARY_DOUBLE, over 4 bytes. */
  def castToBinaryFloat(raw: Array[Byte]): java.lang.Float = if (isNull(raw)) null else {
    val bits = ByteBuffer.wrap(raw).getInt
    java.lang.Float.intBitsToFloat(if (bits < 0) bits ^ Int.MinValue else ~bits)
  }

  /**
   * DATE: 7 bytes, century + 100, year of century + 100, month, day, hour + 1, minute + 1,
   * second + 1; 78 7C 01 0F 0B 1F 01 is 2024-01-15 10:30:00. A TIMESTAMP's first 7 bytes are the
   * same, so its fraction of a second is dropped.
   */
  def convertRawToDate(raw: Array[Byte]): Timestamp = if (raw == null || raw.length < 7) null else {
    val b = raw.map(_ & 0xff)
    Timestamp.valueOf(LocalDateTime.of((b(0) - 100) * 100 + b(1) - 100, b(2), b(3), b(4) - 1, b(5) - 1, b(6) - 1))
  }
}
