// Host stand-in: the type of a data set field.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, BooleanType, DateType, AnyType
}
