// Stand-in for SAP JCo (sapjco3, not served by any registry): the field metadata of a record or
// parameter list. The in-process SAP stand-in (stubs/java/targets/sap) implements it.
package com.sap.conn.jco;

public interface JCoMetaData {
    int TYPE_CHAR = 0;
    int TYPE_DATE = 1;
    int TYPE_BCD = 2;
    int TYPE_TIME = 3;
    int TYPE_BYTE = 4;
    int TYPE_NUM = 6;
    int TYPE_FLOAT = 7;
    int TYPE_INT = 8;
    int TYPE_INT2 = 9;
    int TYPE_INT1 = 10;
    int TYPE_STRUCTURE = 17;
    int TYPE_STRING = 29;
    int TYPE_XSTRING = 30;
    int TYPE_TABLE = 99;

    String getName();

    int getFieldCount();

    String getName(int index);

    int getType(int index);

    String getTypeAsString(int index);

    int getLength(int index);

    int indexOf(String fieldName);

    boolean hasField(String fieldName);
}
