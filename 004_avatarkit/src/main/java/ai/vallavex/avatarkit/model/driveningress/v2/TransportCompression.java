/*
 * Maps wire numbers of a protobuf lite enum to constants and back. forNumber is the single lookup,
 * and both the value map and the verifier delegate to it, so a new constant needs only a new case
 * there for both to accept it. UNRECOGNIZED stands for numbers the switch does not know, and it
 * has no number of its own.
 */
package ai.vallavex.avatarkit.model.driveningress.v2;

/**
 * Protobuf enum {@code TransportCompression}
 */
public enum TransportCompression
    implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>TRANSPORT_COMPRESSION_NONE = 0;</code>
   */
  TRANSPORT_COMPRESSION_NONE(0),
  /**
   * The -1 passed here is never returned, because getNumber throws for this constant before
   * reading value.
   */
  UNRECOGNIZED(-1),

  ;

  /**
   * <code>TRANSPORT_COMPRESSION_NONE = 0;</code>
   */
  public static final int TRANSPORT_COMPRESSION_NONE_VALUE = 0;


  @Override
  public final int getNumber() {
    // Throws rather than returning -1, so callers must check for UNRECOGNIZED before asking for a
    // number.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The number of the enum to look for.
   * @return The enum associated with the given number.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static TransportCompression valueOf(int value) {
    return forNumber(value);
  }

  public static TransportCompression forNumber(int value) {
    switch (value) {
      case 0: return TRANSPORT_COMPRESSION_NONE;
      // Any number other than 0, for example 1 or -1, yields null rather than UNRECOGNIZED.
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<TransportCompression>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      TransportCompression> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<TransportCompression>() {
          @java.lang.Override
          public TransportCompression findValueByNumber(int number) {
            return TransportCompression.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier 
      internalGetVerifier() {
    return TransportCompressionVerifier.INSTANCE;
  }

  private static final class TransportCompressionVerifier implements 
       com.google.protobuf.Internal.EnumVerifier { 
          static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new TransportCompressionVerifier();
          @java.lang.Override
          public boolean isInRange(int number) {
            // Accepts only 0 as the cases stand; false marks the number as out of range for this
            // enum.
            return TransportCompression.forNumber(number) != null;
          }
        };

  private final int value;

  private TransportCompression(int value) {
    this.value = value;
  }

}
