package eldevan.connector;

import eldevan.AbstractConnector;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Connector built on AbstractConnector, with its methods, constructor and static initializer
 * described as AspectJ join point static parts. Each field holds the fixed data for one join point
 * (kind, signature, source position), which advice reads through JoinPoint.StaticPart.
 */
public class SCIMConnector extends AbstractConnector {

	/**
	 * Each ajc$tjp_ field stays null until ajc$preClinit assigns it. None is final, and the order
	 * of the declarations carries no meaning.
	 */
	private static JoinPoint.StaticPart ajc$tjp_1;

	private static JoinPoint.StaticPart ajc$tjp_0;

	private static JoinPoint.StaticPart ajc$tjp_4;

	private static JoinPoint.StaticPart ajc$tjp_3;

	private static JoinPoint.StaticPart ajc$tjp_5;

	private static JoinPoint.StaticPart ajc$tjp_2;


	private static JoinPoint.StaticPart ajc$tjp_7;

	private static JoinPoint.StaticPart ajc$tjp_6;

	private static JoinPoint.StaticPart ajc$tjp_8;

	private static JoinPoint.StaticPart ajc$tjp_9;

	private static JoinPoint.StaticPart ajc$tjp_10;

	private static JoinPoint.StaticPart ajc$tjp_11;

	private static JoinPoint.StaticPart ajc$tjp_12;


	private static JoinPoint.StaticPart ajc$tjp_13;

	private static JoinPoint.StaticPart ajc$tjp_14;

	private static JoinPoint.StaticPart ajc$tjp_15;

	private static JoinPoint.StaticPart ajc$tjp_16;


	private static JoinPoint.StaticPart ajc$tjp_17;

	private static JoinPoint.StaticPart ajc$tjp_18;

	private static JoinPoint.StaticPart ajc$tjp_19;

	private static JoinPoint.StaticPart ajc$tjp_20;

	private static JoinPoint.StaticPart ajc$tjp_21;

	private static JoinPoint.StaticPart ajc$tjp_22;

	private static JoinPoint.StaticPart ajc$tjp_23;

	private static JoinPoint.StaticPart ajc$tjp_24;

	private static JoinPoint.StaticPart ajc$tjp_25;

	private static JoinPoint.StaticPart ajc$tjp_26;

	private static JoinPoint.StaticPart ajc$tjp_27;

	private static JoinPoint.StaticPart ajc$tjp_28;

	private static JoinPoint.StaticPart ajc$tjp_29;

	private static JoinPoint.StaticPart ajc$tjp_30;

	private static JoinPoint.StaticPart ajc$tjp_31;

	private static JoinPoint.StaticPart ajc$tjp_32;

	private static JoinPoint.StaticPart ajc$tjp_33;

	private static JoinPoint.StaticPart ajc$tjp_34;

	private static JoinPoint.StaticPart ajc$tjp_35;

	private static JoinPoint.StaticPart ajc$tjp_36;

	private static JoinPoint.StaticPart ajc$tjp_37;

	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	private static JoinPoint.StaticPart ajc$tjp_42;
	private static JoinPoint.StaticPart ajc$tjp_43;
	private static JoinPoint.StaticPart ajc$tjp_44;
	private static JoinPoint.StaticPart ajc$tjp_45;
	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;
	private static JoinPoint.StaticPart ajc$tjp_60;
	private static JoinPoint.StaticPart ajc$tjp_61;
	private static JoinPoint.StaticPart ajc$tjp_62;
	private static JoinPoint.StaticPart ajc$tjp_63;
	private static JoinPoint.StaticPart ajc$tjp_64;
	private static JoinPoint.StaticPart ajc$tjp_65;
	private static JoinPoint.StaticPart ajc$tjp_66;
	private static JoinPoint.StaticPart ajc$tjp_67;
	private static JoinPoint.StaticPart ajc$tjp_68;
	private static JoinPoint.StaticPart ajc$tjp_69;
	private static JoinPoint.StaticPart ajc$tjp_70;
	private static JoinPoint.StaticPart ajc$tjp_71;
	private static JoinPoint.StaticPart ajc$tjp_72;
	private static JoinPoint.StaticPart ajc$tjp_73;
	private static JoinPoint.StaticPart ajc$tjp_74;
	private static JoinPoint.StaticPart ajc$tjp_75;

	/**
	 * Builds one static part per join point from a single Factory. Assignments run in string order
	 * of the field suffix (0, 1, 10, 100, ..., 109, 11, 110, ...), not numeric order. Each
	 * assignment is independent of the others, so a new entry can go anywhere in the sequence.
	 */
	private static void ajc$preClinit() {
		// The file name and class given here become the source location of every static part this
		// Factory makes. They must name the class that declares the methods described below.
		Factory factory = new Factory("SCIMConnector.java", SCIMConnector.class);
		// "staticinitialization" is the AspectJ kind for running the class's static initializer.
		// The modifier string is read as hex, so "8" is the static flag 0x8.
		ajc$tjp_0 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "eldevan.connector.SCIMConnector"), 100);
		// Describes running the public ("1") no-argument constructor. The three empty strings mean
		// no parameter types, no parameter names and no thrown types.
		ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1",
				"eldevan.connector.SCIMConnector", "", "", ""), 190);
		// Modifier strings are hex Java access flags: "1" public, "2" private, "4" protected, "a"
		// = 0x2|0x8 private static. The remaining arguments are the method name and declaring
		// type, then the parameter types and the parameter names (each joined by ':'), then the
		// thrown types (joined by ':'), then the return type. An empty string means none. The
		// trailing int is the source position reported for the join point, 427 for userToMap.
		ajc$tjp_10 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "userToMap", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.UserResource", "user", "", "java.util.Map"), 427);
		// "1002" is 0x1000 synthetic plus 0x2 private, without the static bit, so this lambda body
		// is an instance method. "100a" adds 0x8 and marks a static one. Here only lambda$2, 3,
		// 13, 16, 18, 19, 20, 44 and 45 use "1002".
		ajc$tjp_100 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$13", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 1160);
		// Types and names are listed in declaration order, so
		// "java.lang.String:java.util.List:boolean" pairs position by position with
		// "arg0:arg1:arg2". Both lists must keep the same length.
		ajc$tjp_101 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$14", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean", "arg0:arg1:arg2", "", "java.lang.Object"), 1167);
		ajc$tjp_102 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$15", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1175);
		ajc$tjp_103 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$16", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 1180);
		ajc$tjp_104 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$17", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1283);
		ajc$tjp_105 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$18", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 1292);
		ajc$tjp_106 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$19",
				"eldevan.connector.SCIMConnector",
				"java.lang.String:com.unboundid.scim.sdk.SCIMException:com.unboundid.scim.data.BaseResource",
				"arg0:arg1:arg2", "", "java.lang.Object"), 1301);
		// With all three lists empty, lambda$20 takes no parameters and throws nothing checked.
		// Like every lambda entry here, it is recorded as returning java.lang.Object.
		ajc$tjp_107 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$20", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 1414);
		ajc$tjp_108 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$21", "eldevan.connector.SCIMConnector",
						"java.util.Map$Entry", "arg0", "", "java.lang.Object"), 1466);
		ajc$tjp_109 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$22", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1534);
		ajc$tjp_11 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "groupToMap", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.GroupResource", "group", "", "java.util.Map"), 467);
		ajc$tjp_110 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$23", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1537);
		ajc$tjp_111 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$24", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 1549);
		ajc$tjp_112 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$25", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 1555);
		ajc$tjp_113 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$26", "eldevan.connector.SCIMConnector", "java.util.List",
						"arg0", "", "java.lang.Object"), 1616);
		ajc$tjp_114 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$27", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 1693);
		ajc$tjp_115 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$28", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1800);
		ajc$tjp_116 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$29", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List", "arg0:arg1", "", "java.lang.Object"), 1853);
		ajc$tjp_117 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$30", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.Exception", "arg0:arg1", "", "java.lang.Object"), 1857);
		ajc$tjp_118 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$31", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.schema.AttributeDescriptor", "arg0:arg1", "",
						"java.lang.Object"), 1980);
		ajc$tjp_119 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$32", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 2185);
		// "a" (0xa) is private plus static, so getValuesByType is described as a private static
		// method taking objects and type.
		ajc$tjp_12 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getValuesByType", "eldevan.connector.SCIMConnector",
						"java.util.List:java.lang.String", "objects:type", "", "java.util.List"), 487);
		// Array parameters use the binary form "[L...;", so SCIMAttributeValue[] is written
		// "[Lcom.unboundid.scim.sdk.SCIMAttributeValue;". The second parameter is the primitive
		// int, spelled plainly.
		ajc$tjp_120 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$33", "eldevan.connector.SCIMConnector",
						"[Lcom.unboundid.scim.sdk.SCIMAttributeValue;:int", "arg0:arg1", "", "java.lang.Object"),
				2208);
		ajc$tjp_121 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$34", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 2223);
		ajc$tjp_122 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$35", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 2374);
		ajc$tjp_123 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$36", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 2395);
		ajc$tjp_124 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$37", "eldevan.connector.SCIMConnector", "java.net.URI",
						"arg0", "", "java.lang.Object"), 2423);
		ajc$tjp_125 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$38", "eldevan.connector.SCIMConnector",
						"java.net.URISyntaxException", "arg0", "", "java.lang.Object"), 2425);
		ajc$tjp_126 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$39", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 2465);
		ajc$tjp_127 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$40", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 2479);
		ajc$tjp_128 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$41", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 2541);
		ajc$tjp_129 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$42", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 2554);
		ajc$tjp_13 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readAttributes", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "", "java.util.Map"), 506);
		ajc$tjp_130 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$43", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttribute", "arg0", "", "java.lang.Object"), 2563);
		ajc$tjp_131 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$44", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 2569);
		ajc$tjp_132 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$45", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 2593);
		ajc$tjp_133 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$46", "eldevan.connector.SCIMConnector", "java.util.Map",
						"arg0", "", "java.lang.Object"), 2836);
		ajc$tjp_134 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$47", "eldevan.connector.SCIMConnector", "java.util.Map",
						"arg0", "", "java.lang.Object"), 2837);
		ajc$tjp_135 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$48", "eldevan.connector.SCIMConnector", "boolean", "arg0",
						"", "java.lang.Object"), 3249);
		ajc$tjp_136 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$49", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "",
						"java.lang.Object"), 3289);
		ajc$tjp_137 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$50", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "",
						"java.lang.Object"), 3290);
		ajc$tjp_138 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$51", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3303);
		ajc$tjp_139 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$52", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3315);
		ajc$tjp_14 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "findAttribute", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource:java.lang.String", "resource:attrName", "",
						"com.unboundid.scim.sdk.SCIMAttribute"), 523);
		ajc$tjp_140 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$53", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3333);
		ajc$tjp_141 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$54", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3346);
		ajc$tjp_142 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$55", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3352);
		ajc$tjp_143 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$56", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3380);
		ajc$tjp_144 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$57", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3388);
		ajc$tjp_145 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$58", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 3401);
		ajc$tjp_146 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$59", "eldevan.connector.SCIMConnector",
						"org.json.JSONObject", "arg0", "", "java.lang.Object"), 3452);
		ajc$tjp_147 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$60", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3454);
		ajc$tjp_15 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "mapSubAttributeName", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "parentName:subName", "", "java.lang.String"), 583);
		// This private read overload takes map, attrName and attr and returns void. It is distinct
		// from the public read(String) at tjp_7, and the two are told apart only by their
		// parameter lists.
		ajc$tjp_16 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "read", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.lang.String:com.unboundid.scim.sdk.SCIMAttribute",
						"map:attrName:attr", "", "void"), 601);
		ajc$tjp_17 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readMultiValued", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.lang.String:com.unboundid.scim.sdk.SCIMAttribute",
						"map:attrName:attr", "", "void"), 634);
		ajc$tjp_18 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readComplexMultiValued", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.List:java.lang.String", "map:fullObjects:attrName", "", "void"),
				708);
		ajc$tjp_19 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "", "java.lang.String"),
				776);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSupportedObjectTypes", "eldevan.connector.SCIMConnector", "", "",
						"", "java.util.List"), 204);
		ajc$tjp_20 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getAddressAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 798);
		ajc$tjp_21 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getEmailsAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 825);
		ajc$tjp_22 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getPhNoAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 850);
		ajc$tjp_23 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getImsAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 887);
		ajc$tjp_24 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getPhotosAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 918);
		// Nested types are written with '$' (AttributeDescriptor$DataType, Map$Entry), using the
		// binary name rather than the dotted source name.
		ajc$tjp_25 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readSimpleOrComplex", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttributeValue:com.unboundid.scim.schema.AttributeDescriptor$DataType",
						"value:dataType", "", "java.lang.Object"), 936);
		ajc$tjp_26 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "readSimple", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttributeValue:com.unboundid.scim.schema.AttributeDescriptor$DataType",
						"value:dataType", "", "java.lang.Object"), 951);
		ajc$tjp_27 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readComplex", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttributeValue", "value", "", "java.util.Map"), 980);
		// Checked exceptions go in the sixth argument, joined by ':'. create declares
		// ConnectorException and ObjectAlreadyExistsException. update, delete, enable, disable,
		// enableDisable and setPassword declare ObjectNotFoundException instead.
		ajc$tjp_28 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "create", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List", "id:items",
						"eldevan.ConnectorException:eldevan.ObjectAlreadyExistsException",
						"eldevan.Result"), 1014);
		ajc$tjp_29 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "update", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List", "id:items",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1028);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSupportedFeatures", "eldevan.connector.SCIMConnector",
						"java.lang.String", "objectType", "", "java.util.List"), 214);
		ajc$tjp_30 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "delete", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map", "id:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1042);
		ajc$tjp_31 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "enable", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map", "id:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1069);
		ajc$tjp_32 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "disable", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map", "id:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1083);
		// enableDisable is the private method behind both enable and disable. The boolean enable
		// parameter selects between the two operations.
		ajc$tjp_33 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "enableDisable", "eldevan.connector.SCIMConnector",
						"java.lang.String:boolean", "id:enable",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1096);
		ajc$tjp_34 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setPassword", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map",
						"id:newPassword:currentPassword:expiration:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1107);
		// createOrUpdate declares only ConnectorException, unlike create and update. The boolean
		// create parameter chooses which path is taken.
		ajc$tjp_35 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createOrUpdate", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean", "id:items:create", "eldevan.ConnectorException",
						"eldevan.Result"), 1125);
		// handleSalesForceAliasError has eight parameters. Its type list and its name list each
		// hold eight ':'-separated entries and must stay aligned position by position.
		ajc$tjp_36 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "handleSalesForceAliasError", "eldevan.connector.SCIMConnector",
						"eldevan.Result:com.unboundid.scim.data.BaseResource:boolean:java.lang.String:java.lang.String:java.lang.String:com.unboundid.scim.sdk.SCIMException:com.unboundid.scim.data.BaseResource",
						"result:returnedResource:create:id:objectId:userName:e:resource", "", "eldevan.Result"),
				1237);
		ajc$tjp_37 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "handleProvisionException", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMException", "e", "eldevan.ConnectorException",
						"eldevan.Result"), 1311);
		// requestToResource declares two SCIM SDK exceptions, UnauthorizedException and
		// SCIMException, rather than connector exceptions.
		ajc$tjp_38 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "requestToResource", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean:com.unboundid.scim.sdk.SCIMEndpoint",
						"id:items:create:endpoint",
						"com.unboundid.scim.sdk.UnauthorizedException:com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 1340);
		ajc$tjp_39 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "writeComplexAttrsToResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "", "void"), 1433);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "testConnection", "eldevan.connector.SCIMConnector", "", "",
						"eldevan.ConnectorException", "void"), 237);
		ajc$tjp_40 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "removeComplexAttributeValue", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.Object:com.unboundid.scim.data.BaseResource",
						"attributeToRemove:value:resource", "", "void"), 1491);
		ajc$tjp_41 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAttributesToUpdate", "eldevan.connector.SCIMConnector", "", "", "",
						"java.util.List"), 1565);
		ajc$tjp_42 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getQuerySchemaAttributes", "eldevan.connector.SCIMConnector", "", "",
						"", "java.util.List"), 1603);
		ajc$tjp_43 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "unmapGroupHierarchy", "eldevan.connector.SCIMConnector",
						"eldevan.Item:java.util.Map", "item:resource", "", "eldevan.Item"), 1626);
		ajc$tjp_44 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "toMultiValueEntry", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "value:type", "", "java.util.Map"), 1667);
		ajc$tjp_45 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readExistingValues", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:java.util.Map", "attrName:readMap:resourceMap", "",
						"java.util.List"), 1681);
		ajc$tjp_46 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "addValues", "eldevan.connector.SCIMConnector",
						"java.util.List:java.util.List", "existing:add", "", "java.util.List"), 1706);
		ajc$tjp_47 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "removeValues", "eldevan.connector.SCIMConnector",
						"java.util.List:java.util.List", "existing:remove", "", "java.util.List"), 1725);
		ajc$tjp_48 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "ensureCardinality", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.Object", "attrName:val", "", "java.lang.Object"), 1767);
		ajc$tjp_49 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "modifyGroups", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:com.unboundid.scim.data.BaseResource",
						"memberId:groupItems:userResource", "eldevan.ConnectorException",
						"eldevan.Result"), 1815);
		// discoverSchema is public, takes no parameters and returns eldevan.Schema. Only
		// ConnectorException is listed as thrown.
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "discoverSchema",
				"eldevan.connector.SCIMConnector", "", "", "eldevan.ConnectorException",
				"eldevan.Schema"), 280);
		ajc$tjp_50 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "convertSetToAddRemove", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.data.BaseResource:java.util.List",
						"memberId:userResource:groupItems", "", "java.util.List"), 1875);
		ajc$tjp_51 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "writeToResource", "eldevan.connector.SCIMConnector",
						"java.util.Map:com.unboundid.scim.data.BaseResource", "toWrite:resource", "", "void"), 1937);
		ajc$tjp_52 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getSubName", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "parent:attrName", "", "[Ljava.lang.String;"), 1989);
		ajc$tjp_53 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "findSubAttribute", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:java.lang.String", "ad:subName", "",
						"com.unboundid.scim.schema.AttributeDescriptor"), 1999);
		ajc$tjp_54 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setComplexAttributeValues", "eldevan.connector.SCIMConnector",
						"java.util.Map:com.unboundid.scim.data.BaseResource", "attrMap:resource", "", "void"), 2012);
		ajc$tjp_55 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "updateSCIMObjectforAddresses", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:com.unboundid.scim.sdk.SCIMObject:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:valueMap:scimObject:rd", "", "void"), 2043);
		ajc$tjp_56 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "updateSCIMObjectforComplexAttr", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:com.unboundid.scim.sdk.SCIMObject:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:valueMap:scimObject:rd", "", "void"), 2115);
		// Parameter names are recorded exactly as the method declares them, including the spelling
		// scimMutliAttrArray. Advice that reports or matches by name sees these strings, so they
		// must stay identical to the declaration.
		ajc$tjp_57 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createMultiValuedSCIMAttribute", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:[Lcom.unboundid.scim.sdk.SCIMAttributeValue;:int:java.lang.String:java.lang.Boolean",
						"attrName:mainDescriptor:subDescriptor:scimMutliAttrArray:counter:value:isRemove", "", "void"),
				2176);
		ajc$tjp_58 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "populateSubAttrList", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:java.lang.String:java.lang.String:java.util.List",
						"mainDescriptor:subDescriptor:descriptorName:subAdValue:lstlSubAttributes", "", "void"),
				2218);
		ajc$tjp_59 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setAttributeValues", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:java.lang.Object:com.unboundid.scim.sdk.SCIMObject",
						"ad:subAd:value:scimObject", "", "void"), 2242);
		ajc$tjp_6 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "mapType", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor$DataType", "dataType", "",
						"eldevan.Schema$Type"), 333);
		ajc$tjp_60 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "removeSubAttribute", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:java.util.Collection", "subAd:subs", "", "void"),
				2323);
		ajc$tjp_61 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getMultivaluedType", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "ad", "", "java.lang.String"), 2339);
		ajc$tjp_62 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createSimpleAttrVal", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:java.lang.Object", "ad:value", "",
						"com.unboundid.scim.sdk.SCIMAttributeValue"), 2361);
		ajc$tjp_63 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "createService", "eldevan.connector.SCIMConnector", "", "",
						"eldevan.ConnectorException", "com.unboundid.scim.sdk.SCIMService"), 2411);
		ajc$tjp_64 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "regenerateAccessToken", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.UnauthorizedException", "ue", "eldevan.ConnectorException",
						"void"), 2463);
		ajc$tjp_65 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getAccessToken", "eldevan.connector.SCIMConnector", "boolean",
						"enForce", "eldevan.ConnectorException", "java.lang.String"), 2488);
		ajc$tjp_66 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getEndpoint", "eldevan.connector.SCIMConnector", "", "",
						"eldevan.ConnectorException", "com.unboundid.scim.sdk.SCIMEndpoint"), 2514);
		ajc$tjp_67 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "doPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.data.BaseResource:com.unboundid.scim.sdk.SCIMEndpoint:java.util.List",
						"id:resource:endpoint:items", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 2539);
		ajc$tjp_68 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createPatchAttributes", "eldevan.connector.SCIMConnector",
						"java.util.List:com.unboundid.scim.data.BaseResource", "items:resource", "",
						"java.util.Map"), 2605);
		ajc$tjp_69 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "processMultiValuedComplexAttr", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.util.List:com.unboundid.scim.schema.ResourceDescriptor",
						"setComplexMultivaluedMap:remComplexMultivaluedMap:attributesToUpdate:rd", "", "void"), 2797);
		ajc$tjp_7 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "read", "eldevan.connector.SCIMConnector", "java.lang.String", "id",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException", "java.util.Map"),
				361);
		ajc$tjp_70 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createSCIMAddressesForPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:java.util.Map:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:setValueMap:remValueMap:rd", "", "com.unboundid.scim.sdk.SCIMAttribute"), 2860);
		// count and isRemove are boxed java.lang.Integer and java.lang.Boolean, and the return
		// type is java.lang.Integer. Compare createMultiValuedSCIMAttribute, which takes a
		// primitive int counter. The strings must keep the boxed names to describe this method.
		ajc$tjp_71 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setSCIMMultiAttrArray", "eldevan.connector.SCIMConnector",
						"[Lcom.unboundid.scim.sdk.SCIMAttributeValue;:java.util.Map:com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:java.lang.Integer:java.lang.Boolean",
						"scimMutliAttrArray:mapToSet:mainDescriptor:subDescriptor:count:isRemove", "",
						"java.lang.Integer"), 2908);
		ajc$tjp_72 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setAddressesMap", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map", "mapToSet:currentMap", "", "void"), 2953);
		// createSCIMAttrbuteForPatch is the declared method name as spelled. The string must match
		// it exactly.
		ajc$tjp_73 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createSCIMAttrbuteForPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:java.util.Map:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:setValueMap:remValueMap:rd", "", "com.unboundid.scim.sdk.SCIMAttribute"), 2988);
		// getActualValueCount returns the primitive int, written "int", which is a different type
		// from java.lang.Integer in a signature.
		ajc$tjp_74 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getActualValueCount", "eldevan.connector.SCIMConnector",
						"java.util.Map", "map", "", "int"), 3066);
		ajc$tjp_75 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isHttpPatchSupported", "eldevan.connector.SCIMConnector", "", "", "",
						"boolean"), 3090);
		ajc$tjp_76 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getSCIMService", "eldevan.connector.SCIMConnector",
						"java.net.URI:com.unboundid.scim.sdk.OAuthToken:java.lang.String:java.lang.String",
						"uri:oAuthToken:username:password", "", "com.unboundid.scim.sdk.SCIMService"), 3247);
		ajc$tjp_77 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "checkNoProxyhost", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "noProxyHost:host", "", "boolean"), 3372);
		ajc$tjp_78 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "logResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "", "java.lang.String"), 3416);
		// getResource is protected ("4"). It takes the same String[] requestedAttributes type as
		// queryResource but carries no varargs bit.
		ajc$tjp_79 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getResource", "eldevan.connector.SCIMConnector",
						"java.lang.String:[Ljava.lang.String;", "id:requestedAttributes",
						"com.unboundid.scim.sdk.SCIMException", "com.unboundid.scim.data.BaseResource"), 3471);
		ajc$tjp_8 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "iterate", "eldevan.connector.SCIMConnector", "eldevan.Filter",
						"filter", "eldevan.ConnectorException", "java.util.Iterator"), 400);
		ajc$tjp_80 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "createResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 3486);
		ajc$tjp_81 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "deleteResource", "eldevan.connector.SCIMConnector",
						"java.lang.String", "id", "com.unboundid.scim.sdk.SCIMException", "void"), 3499);
		ajc$tjp_82 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "updateResourceByPut", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 3513);
		ajc$tjp_83 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "updateResourceByPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:java.util.List",
						"id:attributesToUpdate:attributeToRemove", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 3534);
		// "84" is 0x80 plus 0x4: protected with the varargs bit set. This matches the trailing
		// String[] parameter requestedAttributes.
		ajc$tjp_84 = factory.makeSJP("method-execution",
				factory.makeMethodSig("84", "queryResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMEndpoint:java.lang.String:com.unboundid.scim.sdk.PageParameters:[Ljava.lang.String;",
						"endpoint:filter:pageParameters:requestedAttributes",
						"com.unboundid.scim.sdk.SCIMException", "com.unboundid.scim.sdk.Resources"), 3559);
		// "1008" is synthetic plus static with no access bits, so the method is package-private.
		// Both $SWITCH_TABLE$ entries take no parameters, return int[] ("[I") and share source
		// position 98.
		ajc$tjp_85 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1008", "$SWITCH_TABLE$com$unboundid$scim$schema$AttributeDescriptor$DataType",
						"eldevan.connector.SCIMConnector", "", "", "", "[I"), 98);
		ajc$tjp_86 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1008", "$SWITCH_TABLE$eldevan$Item$Operation",
						"eldevan.connector.SCIMConnector", "", "", "", "[I"), 98);
		// lambda$0 and lambda$1 each take an UnauthorizedException. Both are static ("100a"), so
		// they use no instance state of the connector.
		ajc$tjp_87 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$0", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.UnauthorizedException", "arg0", "", "java.lang.Object"), 248);
		ajc$tjp_88 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.UnauthorizedException", "arg0", "", "java.lang.Object"), 320);
		ajc$tjp_89 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$2", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 380);
		ajc$tjp_9 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "objectToMap", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "object", "", "java.util.Map"), 413);
		ajc$tjp_90 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$3", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 390);
		// lambda$4 takes a SCIMObject, a SCIMAttribute and a String, in that order, named arg0 to
		// arg2.
		ajc$tjp_91 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMObject:com.unboundid.scim.sdk.SCIMAttribute:java.lang.String",
						"arg0:arg1:arg2", "", "java.lang.Object"), 539);
		ajc$tjp_92 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttribute", "arg0", "", "java.lang.Object"), 647);
		ajc$tjp_93 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.SCIMConnector",
						"java.lang.Object", "arg0", "", "java.lang.Object"), 663);
		ajc$tjp_94 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 719);
		ajc$tjp_95 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 737);
		ajc$tjp_96 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$9", "eldevan.connector.SCIMConnector",
						"java.util.Map$Entry:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 750);
		ajc$tjp_97 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$10", "eldevan.connector.SCIMConnector",
						"java.util.List:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 761);
		ajc$tjp_98 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.SCIMConnector", "java.util.Map",
						"arg0", "", "java.lang.Object"), 768);
		ajc$tjp_99 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$12", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean", "arg0:arg1:arg2", "", "java.lang.Object"), 1156);
	}

}
