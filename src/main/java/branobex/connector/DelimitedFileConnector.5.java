package branobex.connector;

import connector.common.logging.ConnectorTracingAspect;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.RFC4180LineIterator;
import branobex.tools.RFC4180LineParser;

public class DelimitedFileConnector extends AbstractFileBasedConnector {
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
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

    /**
     * Builds the tracing join point descriptors for the connector's methods.
     */
    private static void ajc$preClinit() {
        // The file name and class passed here label every descriptor built below. Each descriptor
        // is independent of the others, so the order of the assignments that follow does not
        // matter. Their textual order sorts the field names as strings, which puts tjp_10 before
        // tjp_2.
        Factory factory = new Factory("DelimitedFileConnector.java", DelimitedFileConnector.class);
        // A staticinitialization descriptor has no parameters or exceptions. Its initializer
        // signature carries only the modifier mask and the class name.
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.DelimitedFileConnector"), 77);
        // In these signature strings, parameter types, parameter names and declared exceptions are
        // colon-separated lists, and an empty string means none. The type list and the name list
        // must have the same number of entries. For this constructor that is one Application type
        // paired with the name app.
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Application", "app", ""), 153);
        // Modifier strings are hexadecimal java.lang.reflect.Modifier masks rather than decimal
        // numbers. For example, "1" is public, "2" private, "4" protected and "9" public static.
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getBaseAttributes", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 569);
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getPartitionConfigs", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 631);
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultSchemas", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 651);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "discoverSchema", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException",
                "branobex.object.Schema"), 661);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 716);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "runPreIterateRule", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.tools.GeneralException", "java.io.InputStream"), 730);
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "buildResourceObjectFromMap", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema:java.util.Map", "schema:mergedObject", "", "branobex.object.ResourceObject"),
                762);
        // Both defaultBuildMap overloads are public static ("9") and share a name. They differ
        // only in the parameter list, so tjp_17 and tjp_18 must keep distinct type strings to stay
        // apart.
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "defaultBuildMap", "branobex.connector.DelimitedFileConnector",
                "java.util.List:java.util.List", "cols:record", "", "java.util.Map"), 854);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "defaultBuildMap", "branobex.connector.DelimitedFileConnector",
                "java.util.List:java.util.List:boolean", "cols:record:trimValues", "", "java.util.Map"), 869);
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getStream", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.io.InputStream"),
                902);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getConnectorType", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.String"), 158);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "mergeRows", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 967);
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getFileDestination", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 981);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getIndexColumn", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 986);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getFilterString", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 996);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getMergeColumns", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.util.List"), 1003);
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getNumberOfLinestoSkip", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "int"), 1011);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isCaseInsensitiveMerge", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 1022);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isDataSorted", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 1034);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getColumnNames", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.util.List"), 1049);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getFileName", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"),
                1060);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options",
                "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 178);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getCommentCharacter", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"),
                1068);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "filterEmptyRecords", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 1076);
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createBufferedReader", "branobex.connector.DelimitedFileConnector",
                "java.io.BufferedInputStream", "bis", "branobex.connector.ConnectorException",
                "java.io.BufferedReader"), 1090);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "readColumnsFromHeader", "branobex.connector.DelimitedFileConnector",
                "branobex.tools.RFC4180LineParser:java.io.BufferedReader", "parser:buffer",
                "branobex.connector.ConnectorException", "java.util.List"), 1107);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getDelimiter", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.Character"),
                1140);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "addInNamespace", "branobex.connector.DelimitedFileConnector",
                "java.util.List", "defs", "", "java.util.List"), 1160);
        // Like defaultBuildMap, duplicateInNamespace has two overloads. This descriptor is the
        // one-argument form, and tjp_37 is the form that also takes a namespace.
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "duplicateInNamespace", "branobex.connector.DelimitedFileConnector",
                "branobex.object.AttributeDefinition", "def", "", "branobex.object.AttributeDefinition"), 1171);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "duplicateInNamespace", "branobex.connector.DelimitedFileConnector",
                "branobex.object.AttributeDefinition:java.lang.String", "def:namespace", "",
                "branobex.object.AttributeDefinition"), 1175);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "clearDataCache", "branobex.connector.DelimitedFileConnector", "", "", "",
                "void"), 2141);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCacheKey", "branobex.connector.DelimitedFileConnector", "", "",
                "branobex.connector.ConnectorException", "java.lang.String"), 2147);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getObject", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options",
                "branobex.connector.SchemaNotDefinedException:branobex.connector.ObjectNotFoundException:branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException",
                "branobex.object.ResourceObject"), 198);
        // The mask "22" is hexadecimal 0x22, which is private (0x02) plus synchronized (0x20).
        // This descriptor therefore records getDataCache as a private synchronized method.
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("22", "getDataCache", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema:branobex.tools.CloseableIterator", "schema:iterator",
                "branobex.connector.ConnectorException", "branobex.connector.DelimitedFileConnector$DataCache"), 2157);
        // This iterateObjects takes a Partition. The one in tjp_3 takes an object type, a filter
        // and options, so the two overloads are separated only by their parameter strings.
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Partition", "partition", "branobex.connector.ConnectorException",
                "branobex.tools.CloseableIterator"), 2238);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getIteratorPartitions", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:int:branobex.object.Filter:java.util.Map",
                "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException",
                "java.util.List"), 2265);
        // The lambda descriptors use "100a", which is 0x1000 synthetic plus 0x8 static plus 0x2
        // private. Lambda bodies with no captured values list empty parameter strings. Those
        // taking arguments, such as lambda$3 and lambda$4, use the placeholder names arg0 and
        // arg1.
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$0", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 226);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$1", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 426);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$2", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 705);
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$3", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:java.util.Map", "arg0:arg1", "", "java.lang.Object"), 805);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$4", "branobex.connector.DelimitedFileConnector",
                "java.lang.String", "arg0", "", "java.lang.Object"), 883);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$5", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 939);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$6", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 1147);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getIterator", "branobex.connector.DelimitedFileConnector",
                "java.io.InputStream:branobex.object.Schema:java.util.Map", "stream:schema:options",
                "branobex.tools.GeneralException:branobex.connector.ConnectorException",
                "branobex.tools.CloseableIterator"), 277);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$7", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 2295);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConfiguration", "branobex.connector.DelimitedFileConnector", "", "",
                "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "void"), 362);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "isGroupSchema", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "", "boolean"), 441);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 455);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getMergeAttributess", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 526);
    }

    /**
     * Holds every object of an iterator, keyed by its identity.
     */
    private static class DataCache {
        /**
         * Keyed by ResourceObject identity. A lookup hits only when the identity string matches
         * exactly, since HashMap compares keys with equals.
         */
        private Map<String, ResourceObject> _cache;
        /**
         * Kept only so buildCache can drain it. Once the constructor returns, this iterator has no
         * further elements.
         */
        private CloseableIterator<ResourceObject> _iterator;

        /**
         * Loading is eager. Every object is read and held in memory before the constructor
         * returns, so the cost grows with the number of objects in the source. An empty iterator
         * yields an empty cache, and later lookups then return null.
         */
        public DataCache(CloseableIterator<ResourceObject> iterator, Attributes<String, Object> attrs)
                throws ConnectorException {
            _iterator = iterator;
            _cache = new HashMap<>();
            buildCache();
        }

        /**
         * Returns null both for an identity that was never cached and when no map exists. Callers
         * cannot tell those two cases apart from the result alone.
         */
        public ResourceObject getObject(String id) throws ConnectorException {
            ResourceObject ro = null;
            if (_cache != null) {
                ro = _cache.get(id);
            }
            return ro;
        }

        private void buildCache() throws ConnectorException {
            // Replaces any earlier map, so calling this again discards whatever was cached before.
            _cache = new HashMap<>();
            // A null iterator leaves the cache empty instead of failing.
            if (_iterator != null) {
                while (_iterator.hasNext()) {
                    ResourceObject ro = _iterator.next();
                    // If two objects share an identity, the one read later replaces the earlier
                    // one, so only the last is kept. An object whose identity is null is stored
                    // under the null key, which HashMap allows.
                    _cache.put(ro.getIdentity(), ro);
                }
                return;
            }
        }
    }

    /**
     * Reads delimited rows from the file contents for a schema. It keeps its own parser, line
     * iterator and merge settings separate from the enclosing connector's.
     */
    public class DelimitedContentsIterator extends FileContentsIterator {

        /**
         *  The delimiter used by parser to split the lines
         */
        private char _delimiter;

        /**
         * The line iterator used to read the lines
         */
        private RFC4180LineIterator _lineIterator;

        /**
         * The line parser to break up the data line
         */
        private RFC4180LineParser _parser;

        private Map<String,Object> _lastMap;

        private String _lastLine;

        /**
         * The list of columns we need to look for dups
         */
        private List<String> _mergeColumns;

        /**
         * The index column we need to ensure there are no dups for
         */
        private String _indexColumn;

        private int _columnLen;

        /**
         * Flag to track if we are in sorted mode
         */
        private boolean _sorted;

        /**
         * Iterator to support sorted iteration
         */
        private Iterator<Map<String,Object>> _cacheIterator;

        /**
         * Comment character used while parsing the file
         */
        private String _commentCharacter;

        /**
         * This type has its own tracing aspect instance, separate from the one held by the
         * enclosing connector.
         */
        private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
        /**
         * These descriptors stay null until they are assigned. Anything that reads them before the
         * static block runs sees null.
         */
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;
        private static JoinPoint.StaticPart ajc$tjp_2;
        private static JoinPoint.StaticPart ajc$tjp_3;
        private static JoinPoint.StaticPart ajc$tjp_4;
        private static JoinPoint.StaticPart ajc$tjp_5;
        private static JoinPoint.StaticPart ajc$tjp_6;
        private static JoinPoint.StaticPart ajc$tjp_7;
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

        static {
            // Descriptor setup comes first here. The logger initialisation two lines down reads
            // tjp_17, and that field must already be assigned at that point.
            ajc$preClinit();
            // The aspect instance is created before localAspectOf is called on the next line. That
            // call depends on the instance already existing.
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.DelimitedFileConnector$DelimitedContentsIterator");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_17);
        }
    }

}
