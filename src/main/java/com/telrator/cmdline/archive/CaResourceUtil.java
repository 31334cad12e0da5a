package com.telrator.cmdline.archive;

import com.telrator.client.CaStreamingAttributeMap;
import com.telrator.client.data.admin.resource.CaCacheConfig;
import com.telrator.client.data.admin.resource.CaContainerResource;
import com.telrator.client.data.admin.resource.CaDataSourceResource;
import com.telrator.client.data.admin.resource.CaDefinitionSetResource;
import com.telrator.client.data.admin.resource.CaIntrospectState;
import com.telrator.client.data.admin.resource.CaLinkResource;
import com.telrator.client.data.admin.resource.CaLockState;
import com.telrator.client.data.admin.resource.CaPrivilege;
import com.telrator.client.data.admin.resource.CaPrivilegeEntry;
import com.telrator.client.data.admin.resource.CaProcedureResource;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceSubType;
import com.telrator.client.data.admin.resource.CaResourceType;
import com.telrator.client.data.admin.resource.CaTableResource;
import com.telrator.client.data.admin.resource.CaTreeResource;
import com.telrator.client.data.admin.resource.CaTriggerResource;
import com.telrator.client.data.admin.resource.CaUserNameType;
import com.telrator.client.data.admin.resource.CaXmlDocumentSet;
import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaAttributeTypeValue;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.request.admin.resource.CaGetResourcePrivilegesResponse;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.repository.Path;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Helper methods for converting, comparing and exporting CaResource objects.
 */
public class CaResourceUtil implements ArchiveConstants
{
    /**
     * Index of the name entry in the FileUtil extension arrays; both privilege and cache
     * configuration extensions are read at this index.
     */
    private final static int   INDEX_NAME                      = 0;

    // Structures needed to map metadata file extensions to resource type
    private final static Map<String, CaResourceType>     METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP    =
                                                                         new HashMap<String, CaResourceType>();
    private final static Map<CaResourceType, String>     RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP    =
                                                                         new HashMap<CaResourceType, String>();

    // Structures needed to map source file extensions to resource subtype
    private final static Map<String, CaResourceSubType>  SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP  =
                                                                         new HashMap<String, CaResourceSubType>();
    private final static Map<CaResourceSubType, String>  RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP =
                                                                         new HashMap<CaResourceSubType, String>();

    // Structures needed to map resource type string to the Java type
    private final static Map<String, CaResourceType>     STRING_TO_RESOURCE_TYPE_MAP                     =
                                                                         new HashMap<String, CaResourceType>();
    private final static Map<CaResourceType, String>     RESOURCE_TYPE_TO_STRING_MAP                     =
                                                                         new HashMap<CaResourceType, String>();

    // Structures needed to map resource subtype string to the Java type
    private final static Map<String, CaResourceSubType>  STRING_TO_RESOURCE_SUBTYPE_MAP                  =
                                                                         new HashMap<String, CaResourceSubType>();
    private final static Map<CaResourceSubType, String>  RESOURCE_SUBTYPE_TO_STRING_MAP                  =
                                                                         new HashMap<CaResourceSubType, String>();

    // Static initializer used to fill the lookup maps
    static
    {
        // The position of each put must match the order of FileUtil.METADATA_FILE_EXTENSIONS,
        // because entries are paired by index: the first extension maps to CONTAINER, the second
        // to DATA_SOURCE, and so on up to the eighth, TRIGGER.
        int i = 0;
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.CONTAINER);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.DATA_SOURCE);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.DEFINITION_SET);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.LINK);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.PROCEDURE);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.TABLE);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.TREE);
        METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.put(FileUtil.METADATA_FILE_EXTENSIONS[i++], CaResourceType.TRIGGER);

        // This block must use the same order as the block above so that the two maps stay exact
        // inverses of each other.
        i = 0;
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.CONTAINER, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.DATA_SOURCE, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.DEFINITION_SET, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.LINK, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.PROCEDURE, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.TABLE, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.TREE, FileUtil.METADATA_FILE_EXTENSIONS[i++]);
        RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.put(CaResourceType.TRIGGER, FileUtil.METADATA_FILE_EXTENSIONS[i++]);

        // The order here must match FileUtil.SOURCE_FILE_EXTENSIONS. Seven entries are paired by
        // index, and only these subtypes have a source file.
        i = 0;
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.SQL_TABLE);
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.EXTERNAL_SQL_PROCEDURE);
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.SQL_SCRIPT_PROCEDURE);
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.XSLT_TRANSFORM_PROCEDURE);
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE);
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.XML_SCHEMA_DEFINITION_SET);
        SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.put(FileUtil.SOURCE_FILE_EXTENSIONS[i++], CaResourceSubType.WSDL_DEFINITION_SET);

        // Keys are the enum's own toString values, so a lookup only succeeds for the exact string
        // form produced by CaResourceSubType.toString. Any other string yields null.
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.BASIC_TRANSFORM_PROCEDURE.toString(),
                CaResourceSubType.BASIC_TRANSFORM_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.CATALOG_CONTAINER.toString(),
                CaResourceSubType.CATALOG_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.CONNECTOR_CONTAINER.toString(),
                CaResourceSubType.CONNECTOR_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.DATABASE_PROCEDURE.toString(),
                CaResourceSubType.DATABASE_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.DATABASE_TABLE.toString(),
                CaResourceSubType.DATABASE_TABLE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.DELIMITED_FILE_TABLE.toString(),
                CaResourceSubType.DELIMITED_FILE_TABLE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.DIRECTORY_CONTAINER.toString(),
                CaResourceSubType.DIRECTORY_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.FILE_DATA_SOURCE.toString(),
                CaResourceSubType.FILE_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.FOLDER_CONTAINER.toString(),
                CaResourceSubType.FOLDER_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.JAVA_PROCEDURE.toString(),
                CaResourceSubType.JAVA_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.NONE.toString(),
                CaResourceSubType.NONE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.OPERATION_PROCEDURE.toString(),
                CaResourceSubType.OPERATION_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.OPERATIONS_CONTAINER.toString(),
                CaResourceSubType.OPERATIONS_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.PORT_CONTAINER.toString(),
                CaResourceSubType.PORT_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.RELATIONAL_DATA_SOURCE.toString(),
                CaResourceSubType.RELATIONAL_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.SCHEMA_CONTAINER.toString(),
                CaResourceSubType.SCHEMA_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.SERVICE_CONTAINER.toString(),
                CaResourceSubType.SERVICE_CONTAINER);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.SQL_DEFINITION_SET.toString(),
                CaResourceSubType.SQL_DEFINITION_SET);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.STREAM_TRANSFORM_PROCEDURE.toString(),
                CaResourceSubType.STREAM_TRANSFORM_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.SYSTEM_TABLE.toString(),
                CaResourceSubType.SYSTEM_TABLE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.WSDL_DATA_SOURCE.toString(),
                CaResourceSubType.WSDL_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.COMPOSITE_WEB_SERVICE.toString(),
                CaResourceSubType.COMPOSITE_WEB_SERVICE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.XML_FILE_DATA_SOURCE.toString(),
                CaResourceSubType.XML_FILE_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.XML_FILE_TREE.toString(),
                CaResourceSubType.XML_FILE_TREE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.XML_HTTP_DATA_SOURCE.toString(),
                CaResourceSubType.XML_HTTP_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.REST_DATA_SOURCE.toString(),
                CaResourceSubType.REST_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.CUSTOM_PROCEDURE_DATA_SOURCE.toString(),
                CaResourceSubType.CUSTOM_PROCEDURE_DATA_SOURCE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.POI_EXCEL_DATA_SOURCE.toString(),
                CaResourceSubType.POI_EXCEL_DATA_SOURCE);

        // The subtypes that carry a source file are also registered here, so that
        // resourceWithSource can resolve them from their string form.
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.SQL_TABLE.toString(),
                CaResourceSubType.SQL_TABLE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.EXTERNAL_SQL_PROCEDURE.toString(),
                CaResourceSubType.EXTERNAL_SQL_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.SQL_SCRIPT_PROCEDURE.toString(),
                CaResourceSubType.SQL_SCRIPT_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.XSLT_TRANSFORM_PROCEDURE.toString(),
                CaResourceSubType.XSLT_TRANSFORM_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE.toString(),
                CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.XML_SCHEMA_DEFINITION_SET.toString(),
                CaResourceSubType.XML_SCHEMA_DEFINITION_SET);
        STRING_TO_RESOURCE_SUBTYPE_MAP.put(CaResourceSubType.WSDL_DEFINITION_SET.toString(),
                CaResourceSubType.WSDL_DEFINITION_SET);

        // This is the reverse of the map above. POI_EXCEL_DATA_SOURCE and
        // CUSTOM_PROCEDURE_DATA_SOURCE are only added in one direction, so resourceSubTypeToString
        // returns null for them.
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.BASIC_TRANSFORM_PROCEDURE,
                CaResourceSubType.BASIC_TRANSFORM_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.CATALOG_CONTAINER,
                CaResourceSubType.CATALOG_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.CONNECTOR_CONTAINER,
                CaResourceSubType.CONNECTOR_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.DATABASE_PROCEDURE,
                CaResourceSubType.DATABASE_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.DATABASE_TABLE,
                CaResourceSubType.DATABASE_TABLE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.DELIMITED_FILE_TABLE,
                CaResourceSubType.DELIMITED_FILE_TABLE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.DIRECTORY_CONTAINER,
                CaResourceSubType.DIRECTORY_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.FILE_DATA_SOURCE,
                CaResourceSubType.FILE_DATA_SOURCE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.FOLDER_CONTAINER,
                CaResourceSubType.FOLDER_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.JAVA_PROCEDURE,
                CaResourceSubType.JAVA_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.NONE,
                CaResourceSubType.NONE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.OPERATION_PROCEDURE,
                CaResourceSubType.OPERATION_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.OPERATIONS_CONTAINER,
                CaResourceSubType.OPERATIONS_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.PORT_CONTAINER,
                CaResourceSubType.PORT_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.RELATIONAL_DATA_SOURCE,
                CaResourceSubType.RELATIONAL_DATA_SOURCE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.SCHEMA_CONTAINER,
                CaResourceSubType.SCHEMA_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.SERVICE_CONTAINER,
                CaResourceSubType.SERVICE_CONTAINER.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.SQL_DEFINITION_SET,
                CaResourceSubType.SQL_DEFINITION_SET.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.STREAM_TRANSFORM_PROCEDURE,
                CaResourceSubType.STREAM_TRANSFORM_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.SYSTEM_TABLE,
                CaResourceSubType.SYSTEM_TABLE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.WSDL_DATA_SOURCE,
                CaResourceSubType.WSDL_DATA_SOURCE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.COMPOSITE_WEB_SERVICE,
                CaResourceSubType.COMPOSITE_WEB_SERVICE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.XML_FILE_DATA_SOURCE,
                CaResourceSubType.XML_FILE_DATA_SOURCE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.XML_FILE_TREE,
                CaResourceSubType.XML_FILE_TREE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.XML_HTTP_DATA_SOURCE,
                CaResourceSubType.XML_HTTP_DATA_SOURCE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.REST_DATA_SOURCE,
                CaResourceSubType.REST_DATA_SOURCE.toString());

        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.SQL_TABLE,
                CaResourceSubType.SQL_TABLE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.EXTERNAL_SQL_PROCEDURE,
                CaResourceSubType.EXTERNAL_SQL_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.SQL_SCRIPT_PROCEDURE,
                CaResourceSubType.SQL_SCRIPT_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.XSLT_TRANSFORM_PROCEDURE,
                CaResourceSubType.XSLT_TRANSFORM_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE,
                CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.XML_SCHEMA_DEFINITION_SET,
                CaResourceSubType.XML_SCHEMA_DEFINITION_SET.toString());
        RESOURCE_SUBTYPE_TO_STRING_MAP.put(CaResourceSubType.WSDL_DEFINITION_SET,
                CaResourceSubType.WSDL_DEFINITION_SET.toString());

        // The order must match the SOURCE_FILE_EXTENSIONS block above, index for index, so that
        // extension to subtype and subtype to extension round-trip.
        i = 0;
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.SQL_TABLE, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.EXTERNAL_SQL_PROCEDURE, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.SQL_SCRIPT_PROCEDURE, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.XSLT_TRANSFORM_PROCEDURE, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.XML_SCHEMA_DEFINITION_SET, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);
        RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.put(CaResourceSubType.WSDL_DEFINITION_SET, FileUtil.SOURCE_FILE_EXTENSIONS[i++]);

        // These keys are the enum toString values, which the string-based type checks compare
        // against.
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.CONTAINER.toString(), CaResourceType.CONTAINER);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.DATA_SOURCE.toString(), CaResourceType.DATA_SOURCE);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.DEFINITION_SET.toString(), CaResourceType.DEFINITION_SET);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.LINK.toString(), CaResourceType.LINK);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.PROCEDURE.toString(), CaResourceType.PROCEDURE);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.TABLE.toString(), CaResourceType.TABLE);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.TREE.toString(), CaResourceType.TREE);
        STRING_TO_RESOURCE_TYPE_MAP.put(CaResourceType.TRIGGER.toString(), CaResourceType.TRIGGER);

        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.CONTAINER, CaResourceType.CONTAINER.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.DATA_SOURCE, CaResourceType.DATA_SOURCE.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.DEFINITION_SET, CaResourceType.DEFINITION_SET.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.LINK, CaResourceType.LINK.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.PROCEDURE, CaResourceType.PROCEDURE.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.TABLE, CaResourceType.TABLE.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.TREE, CaResourceType.TREE.toString());
        RESOURCE_TYPE_TO_STRING_MAP.put(CaResourceType.TRIGGER, CaResourceType.TRIGGER.toString());
    }

    /**
     * Compare two ca:attribute-value strings and return true if they are equal.
     *
     * @param valueA
     * @param valueB
     * @return boolean
     */
    static boolean compareValue(String valueA, String valueB)
    {
        // Exactly one of the two values being null counts as unequal. Both null counts as equal.
        if (((valueA == null) && (valueB != null)) || ((valueA != null) && (valueB == null)))
        {
            return false;
        }
        if (valueA != null && valueB != null)
        {
            if (!valueB.equals(valueA))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare two ca:attribute-value-array strings and return true if they are equal.
     *
     * @param valueArrayA
     * @param valueArrayB
     * @return boolean
     */
    static boolean compareValueArray(List<String> valueArrayA, List<String> valueArrayB)
    {
        // Size plus containment is checked, so order is ignored. Duplicates are not counted, so
        // [x, x, y] and [x, y, y] compare equal.
        if (((valueArrayA == null) && (valueArrayB != null)) || ((valueArrayA != null) && (valueArrayB == null)))
        {
            return false;
        }
        if (valueArrayA != null && valueArrayB != null)
        {
            if (valueArrayA.size() != valueArrayB.size())
            {
                return false;
            }
            for (String s : valueArrayA)
            {
                if (!valueArrayB.contains(s))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compare two ca:attribute-type-value strings and return true if they are equal.
     *
     * @param typeValueA
     * @param typeValueB
     * @return boolean
     */
    private static boolean compareAttributeTypeValue(CaAttributeTypeValue typeValueA, CaAttributeTypeValue typeValueB)
    {
        // Values of different types are unequal. Values of the same type are compared field by
        // field.
        if (((typeValueA == null) && (typeValueB != null)) || ((typeValueA != null) && (typeValueB == null)))
        {
            return false;
        }
        if (typeValueA != null && typeValueB != null)
        {
            // Types are compared by their string form rather than by identity.
            if (typeValueA.getType().toString().equals(typeValueB.getType().toString()))
            {
                if (!compareValue(typeValueA.getValue(), typeValueB.getValue()))
                {
                    return false;
                }
                if (!compareValueArray(typeValueA.getValueArray(), typeValueB.getValueArray()))
                {
                    return false;
                }
                if (!compareValueListInternal(typeValueA.getValueList(), typeValueB.getValueList()))
                {
                    return false;
                }
                if (!compareValueMap(typeValueA.getValueMap(), typeValueB.getValueMap()))
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is used to compare the values in the internal lists for a ca:attribute-type-value.
     * The entries are compared position by position.
     *
     * @param valueListA
     * @param valueListB
     * @return boolean
     */
    private static boolean compareValueListInternal(List<CaAttributeTypeValue> valueListA, List<CaAttributeTypeValue> valueListB)
    {
        // Each recursion step compares the heads and goes on with views of the rest, so the
        // caller's lists stay intact.
        if (((valueListA == null) && (valueListB != null)) || ((valueListA != null) && (valueListB == null)))
        {
            return false;
        }
        if (valueListA != null && valueListB != null)
        {
            if (valueListA.size() != valueListB.size())
            {
                return false;
            }
            // An empty list is equal to another empty list. A list of size 1 is compared without
            // removing anything.
            if (valueListA.size() == 0)
            {
                return true;
            }
            if (valueListA.size() == 1)
            {
                return compareAttributeTypeValue(valueListA.get(0), valueListB.get(0));
            }
            // Compare the first entries, then recurse on the remaining lists.
            CaAttributeTypeValue atvA = valueListA.get(0);
            CaAttributeTypeValue atvB = valueListB.get(0);
            if (!compareAttributeTypeValue(atvA, atvB))
            {
                return false;
            }
            return compareValueListInternal(valueListA.subList(1, valueListA.size()), valueListB.subList(1, valueListB.size()));
        }
        return true;
    }

    /**
     * Compare two ca:attribute-type-value-list strings and return true if they are equal.
     * This method compares the attribute arrays by making sure they are same length containing
     * the same entries, order is not impacted.
     *
     * @param valueListA
     * @param valueListB
     * @return boolean
     */
    static boolean compareValueList(List<CaAttributeTypeValue> valueListA, List<CaAttributeTypeValue> valueListB)
    {
        // For each entry in A, a B entry of the same type is searched for. B entries are not
        // consumed, so one B entry may match several A entries.
        if (((valueListA == null) && (valueListB != null)) || ((valueListA != null) && (valueListB == null)))
        {
            return false;
        }
        if (valueListA != null && valueListB != null)
        {
            if (valueListA.size() != valueListB.size())
            {
                return false;
            }
            boolean foundTypeValue;
            for (Iterator<CaAttributeTypeValue> i = valueListA.iterator(); i.hasNext(); )
            {
                foundTypeValue = false;
                CaAttributeTypeValue tv = i.next();
                for (Iterator<CaAttributeTypeValue> i2 = valueListB.iterator(); i2.hasNext(); )
                {
                    CaAttributeTypeValue tv2 = i2.next();
                    if (tv2.getType().toString().equals(tv.getType().toString()))
                    {
                        // All four value kinds must match to count as found.
                        if (compareValue(tv.getValue(), tv2.getValue())
                            && compareValueArray(tv.getValueArray(), tv2.getValueArray())
                            && compareValueListInternal(tv.getValueList(), tv2.getValueList())
                            && compareValueMap(tv.getValueMap(), tv2.getValueMap()))
                        {
                            foundTypeValue = true;
                            break;
                        }
                    }
                }
                if (!foundTypeValue)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This method is used to compare two ca:attribute-type-value values in a value map.
     * The entries are compared position by position.
     *
     * @param valueMapA
     * @param valueMapB
     * @return boolean
     */
    private static boolean compareValueMapInternal(CaStreamingAttributeMap valueMapA, CaStreamingAttributeMap valueMapB)
    {
        // Entries are fetched and removed by the index 0 on CaStreamingAttributeMap, so this
        // method mutates both maps, unlike compareValueListInternal.
        if (((valueMapA == null) && (valueMapB != null)) || ((valueMapA != null) && (valueMapB == null)))
        {
            return false;
        }
        if (valueMapA != null && valueMapB != null)
        {
            if (valueMapA.size() != valueMapB.size())
            {
                return false;
            }
            if (valueMapA.size() == 0)
            {
                return true;
            }
            if (valueMapA.size() == 1)
            {
                return compareAttributeTypeValue(valueMapA.get(0), valueMapB.get(0));
            }
            // Compare the first entries, then recurse on the remaining maps (the first entries are removed).
            CaAttributeTypeValue atvA = valueMapA.remove(0);
            CaAttributeTypeValue atvB = valueMapB.remove(0);
            if (!compareAttributeTypeValue(atvA, atvB))
            {
                return false;
            }
            return compareValueMapInternal(valueMapA, valueMapB);
        }
        return true;
    }

    /**
     * This comparison method is used to compare the values in the value map for a ca:attribute-type-value.
     * This method compares the attribute arrays by making sure they are same length containing the same entries.
     * Order is not impacted.
     *
     * @param valueMapA
     * @param valueMapB
     * @return boolean
     */
    static boolean compareValueMap(CaStreamingAttributeMap valueMapA, CaStreamingAttributeMap valueMapB)
    {
        // Keys are not compared. Each A value only needs some B value with the same type whose
        // contents match under any one of the four value kinds.
        if (((valueMapA == null) && (valueMapB != null)) || ((valueMapA != null) && (valueMapB == null)))
        {
            return false;
        }
        if (valueMapA != null && valueMapB != null)
        {
            if (valueMapA.size() != valueMapB.size())
            {
                return false;
            }
            boolean foundTypeValue;
            for (Iterator<String> i = valueMapA.keySet().iterator(); i.hasNext(); )
            {
                foundTypeValue = false;
                String key = i.next();
                CaAttributeTypeValue tv = valueMapA.get(key);
                // Each B value is looked up by key for every A key, so the work is quadratic in
                // the map size.
                for (Iterator<String> i2 = valueMapB.keySet().iterator(); i2.hasNext(); )
                {
                    CaAttributeTypeValue tv2 = valueMapB.get(i2.next());
                    if (tv2.getType().toString().equals(tv.getType().toString()))
                    {
                        if (compareValue(tv.getValue(), tv2.getValue())
                            || compareValueArray(tv.getValueArray(), tv2.getValueArray())
                            || compareValueList(tv.getValueList(), tv2.getValueList())
                            || compareValueMapInternal(tv.getValueMap(), tv2.getValueMap()))
                        {
                            foundTypeValue = true;
                            break;
                        }
                    }
                }
                if (!foundTypeValue)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compare two CaResource objects and return true if they are equal.
     *
     * @param resourceA
     * @param resourceB
     * @return boolean
     */
    static boolean equals(CaResource resourceA, CaResource resourceB)
    {
        if (resourceA.equals(resourceB))
        {
            return true;
        }

        if (((resourceA.getAnnotation() == null) && (resourceB.getAnnotation() != null))
            || ((resourceA.getAnnotation() != null) && (resourceB.getAnnotation() == null)))
        {
            return false;
        }
        if ( resourceA.getAnnotation() != null && resourceB.getAnnotation()!= null)
        {
            if (!(resourceA.getAnnotation().equals(resourceB.getAnnotation())))
            {
                return false;
            }
        }
        List<CaAttribute> attributesA = resourceA.getAttributes();
        List<CaAttribute> attributesB = resourceB.getAttributes();
        if (((attributesA == null) && (attributesB != null)) || ((attributesA != null) && (attributesB == null)))
        {
            return false;
        }
        if (attributesA != null && attributesB != null)
        {
            if (attributesA.size() != attributesB.size())
            {
                return false;
            }
            // Attributes are matched by name. An attribute in A with no same-named attribute in B
            // is skipped rather than reported, so only the sizes of the two lists guard against
            // missing names.
            for (Iterator<CaAttribute> i = attributesA.iterator(); i.hasNext(); )
            {
                CaAttribute attr = i.next();
                for (Iterator<CaAttribute> i2 = attributesB.iterator(); i2.hasNext(); )
                {
                    CaAttribute attr2 = i2.next();
                    if (attr2.getName().equals(attr.getName()))
                    {
                        if (!attr2.getType().toString().equals(attr.getType().toString()))
                        {
                            return false;
                        }
                        // Unset is a Boolean, so null, TRUE and FALSE are three distinct states. A
                        // null on only one side counts as a difference.
                        Boolean unsetA = attr.getUnset();
                        Boolean unsetB = attr2.getUnset();
                        if (((unsetA == null) && (unsetB != null)) || ((unsetA != null) && (unsetB == null)))
                        {
                            return false;
                        }
                        if (unsetA != null && unsetB != null)
                        {
                            if (!unsetB.equals(unsetA))
                            {
                                return false;
                            }
                        }
                        if (!compareValue(attr.getValue(), attr2.getValue()))
                        {
                            return false;
                        }
                        if (!compareValueArray(attr.getValueArray(), attr2.getValueArray()))
                        {
                            return false;
                        }
                        if (!compareValueList(attr.getValueList(), attr2.getValueList()))
                        {
                            return false;
                        }
                        if (!compareValueMap(attr.getValueMap(), attr2.getValueMap()))
                        {
                            return false;
                        }
                        // The namespace and xs fields are dereferenced on the B attribute and on
                        // both resources below, so they are expected to be non-null.
                        if (!attr2.getWsdlNamespaceURI().equals(attr.getWsdlNamespaceURI()))
                        {
                            return false;
                        }
                        if (!attr2.getXsNamespace().equals(attr.getXsNamespace()))
                        {
                            return false;
                        }
                        if (!attr2.getXsNamespacePrefix().equals(attr.getXsNamespacePrefix()))
                        {
                            return false;
                        }
                        if (!attr2.getXsType().equals(attr.getXsType()))
                        {
                            return false;
                        }
                        if (!attr2.getXsTypeName().equals(attr.getXsTypeName()))
                        {
                            return false;
                        }
                    }
                }
            }
        }

        // Change id, enabled and id are compared with equals on A's value, so A's values must not
        // be null.
        if (!resourceA.getChangeId().equals(resourceB.getChangeId()))
        {
            return false;
        }
        if (!resourceA.getEnabled().equals(resourceB.getEnabled()))
        {
            return false;
        }
        if (!resourceA.getId().equals(resourceB.getId()))
        {
            return false;
        }
        // Impact level, introspect state, subtype and type are compared by their string forms.
        if (!resourceA.getImpactLevel().toString().equals(resourceB.getImpactLevel().toString()))
        {
            return false;
        }
        String impactMessageA = resourceA.getImpactMessage();
        String impactMessageB = resourceB.getImpactMessage();
        if (((impactMessageA == null) && (impactMessageB != null)) || ((impactMessageA != null) && (impactMessageB == null)))
        {
            return false;
        }
        if ((impactMessageA != null) && (impactMessageB != null))
        {
            if (!impactMessageB.equals(impactMessageA))
            {
                return false;
            }
        }

        CaIntrospectState introspectStateA = resourceA.getIntrospectState();
        CaIntrospectState introspectStateB = resourceB.getIntrospectState();
        if (((introspectStateA == null) && (introspectStateB != null)) || (introspectStateA != null) && (introspectStateB == null))
        {
            return false;
        }
        if ((introspectStateA != null) && (introspectStateB != null))
        {
            if (!introspectStateB.toString().equals(introspectStateA.toString()))
            {
                return false;
            }
        }

        // Only these four lock fields are compared. When both lock states are present, each field
        // must be non-null on A.
        CaLockState lockStateA = resourceA.getLockState();
        CaLockState lockStateB = resourceB.getLockState();
        if (((lockStateA == null) && (lockStateB != null)) || ((lockStateA != null) && (lockStateB == null)))
        {
            return false;
        }
        if ((lockStateA != null) && (lockStateB != null))
        {
            if (!lockStateA.getLockCreateTime().equals(lockStateB.getLockCreateTime()))
            {
                return false;
            }
            if (!lockStateA.getLockOwnerDomain().equals(lockStateB.getLockOwnerDomain()))
            {
                return false;
            }
            if (!lockStateA.getLockOwnerName().equals(lockStateB.getLockOwnerName()))
            {
                return false;
            }
            if (!lockStateA.getLockParentPath().equals(lockStateB.getLockParentPath()))
            {
                return false;
            }
        }

        if (!resourceA.getName().equals(resourceB.getName()))
        {
            return false;
        }

        if (!resourceA.getOwnerDomain().equals(resourceB.getOwnerDomain()))
        {
            return false;
        }
        if (!resourceA.getOwnerName().equals(resourceB.getOwnerName()))
        {
            return false;
        }
        if (!resourceA.getPath().equals(resourceB.getPath()))
        {
            return false;
        }
        if (!resourceA.getSubtype().toString().equals(resourceB.getSubtype().toString()))
        {
            return false;
        }
        if (!resourceA.getType().toString().equals(resourceB.getType().toString()))
        {
            return false;
        }
        String versionA = resourceA.getVersion();
        String versionB = resourceB.getVersion();
        if (((versionA == null) && (versionB != null)) || ((versionA != null) && (versionB == null)))
        {
            return false;
        }
        if ((versionA != null) && (versionB != null))
        {
            if (!versionB.equals(versionA))
            {
                return false;
            }
        }
        if (!resourceA.getXsNamespace().equals(resourceB.getXsNamespace()))
        {
            return false;
        }
        if (!resourceA.getXsNamespacePrefix().equals(resourceB.getXsNamespacePrefix()))
        {
            return false;
        }
        if (!resourceA.getXsType().equals(resourceB.getXsType()))
        {
            return false;
        }
        if (!resourceA.getXsTypeName().equals(resourceB.getXsTypeName()))
        {
            return false;
        }
        return true;
    }

    /**
     * Export the provided resource to a series of files as designated by the file extensions
     * and add an add or update entry for it to the command report.
     *
     * @param directory
     * @param fileName
     * @param fileExtensions
     * @param cr
     * @param commandReport
     * @param fileEncoding
     * @param messagesOnly
     * @param debug
     * @param isUpdateFlag
     * @throws Exception
     */
    static void exportResource(
            File directory,
            String fileName,
            String[] fileExtensions,
            CaResource cr,
            List<String> commandReport,
            String fileEncoding,
            boolean messagesOnly,
            boolean debug,
            boolean isUpdateFlag) throws Exception
    {
        if (debug)
        {
            System.out.println("");
        }
        // The metadata file is the index==0
        String tmpFileName = null;
        // Containers and data sources live in their own directory, so the file name is just the
        // extension. For example, a table named "t" with extension ".x" is written to "t.x", while
        // a container's file is named ".x".
        if (!isContainerType(cr.getType()) && !isDataSourceType(cr.getType()))
        {
            tmpFileName = fileName + fileExtensions[0];
        }
        else
        {
            tmpFileName = fileExtensions[0];
        }
        File f = new File(directory, tmpFileName);
        exportResourceToMetadataFile(f, cr, fileEncoding, messagesOnly, debug);

        // The source file is the index==1
        if (fileExtensions[1] != null)
        {
            if (!isContainerType(cr.getType()) && !isDataSourceType(cr.getType()))
            {
                tmpFileName = fileName + fileExtensions[1];
            }
            else
            {
                tmpFileName = fileExtensions[1];
            }
            f = new File(directory, tmpFileName);
            exportResourceToSourceFile(f, cr, fileEncoding, messagesOnly, debug);
        }
        // Add a report entry for the resource export.
        if (isUpdateFlag)
            PackageDirectoryUtil.reportResourceUpdate(commandReport, cr.getPath());
        else
            PackageDirectoryUtil.reportResourceAdd(commandReport, cr.getPath());
    }

    /**
     * Check if the resource type is cacheable.
     *
     * @param type
     * @return boolean
     */
    static boolean isCachable(String type)
    {
        // The string "UNKNOWN" is filtered out before the conversion to the enum.
        if ("UNKNOWN".equals(type))
        {
            return false;
        }
        return isCachable(CaResourceType.toJavaValue(type));
    }

    /**
     * This method is used to identify which resource types can be cached.
     *
     * @param type
     * @return true for tables and procedures
     */
    static boolean isCachable(CaResourceType type)
    {
        // Only TABLE and PROCEDURE are cacheable. All other types, including ones added later,
        // return false.
        switch (type)
        {
            case TABLE :
            case PROCEDURE :
                return true;
        }
        return false;
    }

    /**
     * Based on the parameters provided, saves the contents of the resource to a metadata file.
     *
     * @param file
     * @param cr
     * @param fileEncoding
     * @param messagesOnly
     * @param debug
     * @throws Exception
     */
    private static void exportResourceToMetadataFile(File file, CaResource cr, String fileEncoding,
            boolean messagesOnly, boolean debug) throws Exception
    {
        // The source text is taken out of the resource before writing, so the metadata file does
        // not contain it. The source text lives in the separate source file.
        if (!messagesOnly)
        {
            // An empty string means there is no source, and the resource is then written as it is.
            String sourceContent = retrieveSourceContentFromResource(cr);
            if (!"".equals(sourceContent))
            {
                setSourceInResource(cr, null);
            }
            if (debug)
            {
                System.out.println("Exporting metadata for resource \"" + cr.getPath() + "\" with type \"" +
                    cr.getType().toString() + "\" to \"" + file.getPath() + "\"");
            }
            // The source text is restored after writing, even when the write throws, so the
            // caller's resource ends up unchanged.
            try
            {
                FileUtil.writeResourceToFile(file, fileEncoding, cr);
            }
            finally
            {
                if (!"".equals(sourceContent))
                {
                    // Set the contents back into the resource.
                    setSourceInResource(cr, sourceContent);
                }
            }
        }
    }

    /**
     * Based on the parameters provided, saves the privileges of the resource to a privilege file.
     *
     * @param file
     * @param entries
     * @param namespace
     * @param namespacePrefix
     * @param fileEncoding
     * @param messagesOnly
     * @param debug
     * @throws Exception
     */
    static void exportResourcePrivileges(File file, CaGetResourcePrivilegesResponse.CaPrivilegeEntryList entries,
            String namespace, String namespacePrefix, String fileEncoding, boolean messagesOnly, boolean debug)
                    throws Exception
    {
        // The debug message reads entries.get(0), so when debug is on the list must not be empty.
        if (!messagesOnly)
        {
            if (debug)
            {
                System.out.println("Exporting privileges for resource \"" + entries.get(0).getPath() + "\" with type \"" +
                    entries.get(0).getType().toString() + "\" to \"" + file.getPath() + "\"");
            }
            FileUtil.writePrivilegeFile(entries, file, fileEncoding, namespace, namespacePrefix);
        }
    }

    /**
     * Based on the parameters provided, saves the source of the resource to a source file.
     *
     * @param file
     * @param cr
     * @param fileEncoding
     * @param messagesOnly
     * @param debug
     * @throws Exception
     */
    static void exportResourceToSourceFile(File file, CaResource cr, String fileEncoding, boolean messagesOnly,
            boolean debug) throws Exception
    {
        if (!messagesOnly)
        {
            if (debug)
            {
                System.out.println("Exporting source for resource \"" + cr.getPath() + "\" with type \"" +
                    cr.getType().toString() + "\" to \"" + file.getPath() + "\"");
            }
            FileUtil.writeResourceSourceToFile(file, fileEncoding, cr);
        }
    }

    /**
     * Takes the provided file and converts its contents into a list of resource privilege entries.
     *
     * @param file
     * @param fileEncoding
     * @param debug
     * @return the privilege entries read from the file
     * @throws Exception
     */
    static List<CaPrivilegeEntry> fileToPrivilegeEntry(File file, String fileEncoding, boolean debug) throws Exception
    {
        // Delegates to the public reader. The same checks and exceptions apply.
        return CaResourceUtil.fileToCaPrivilegeEntryList(file, fileEncoding, debug);
    }

    /**
     * Takes the provided file and converts its contents into a resource.
     *
     * @param file
     * @param isMetaDataFile
     * @param fileEncoding
     * @param debug
     * @return the resource read from the file
     * @throws Exception
     */
    static CaResource fileToResource(File file, boolean isMetaDataFile, String fileEncoding, boolean debug) throws Exception
    {
        if (!file.exists())
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to resource. File does not exist.");
        }
        if (file.isDirectory())
        {
            throw new IllegalStateException("Error converting directory \"" + file.getAbsolutePath() + "\" to resource. Directories cannot be converted to resources.");
        }
        if (file.exists() && isMetaDataFile && file.length() == 0)
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to resource. Metadata file is empty.");
        }

        String fileExtension = FileUtil.getFileExtension(file);
        if (fileExtension == null)
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to resource. Cannot determine file extension for file.");
        }

        CaResource resource = null;
        if (isMetaDataFile)
        {
            // An unknown extension yields null here. That falls through to the else branch below
            // and throws after the reader has been opened, and the reader is still closed by the
            // finally block.
            CaResourceType type = metadataFileExtensionToResourceType(fileExtension);

            XmlReader reader = null;
            try
            {
                // The encoding passed is null, unlike the privilege and cache readers, so the
                // fileEncoding argument is not used for metadata files.
                reader = new StreamReader(null, null, new BufferedInputStream(new FileInputStream(file)));
                // Move to the top element name container, data-source, table, procedure, link, etc.
                if (!reader.firstChildElement())
                {
                    throw new IllegalStateException("Invalid element name \"" + reader.getName() + "\" in file \"" + file.getAbsolutePath() + "\"");
                }
                if (type == CaResourceType.CONTAINER)
                {
                    resource = new CaContainerResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.DATA_SOURCE)
                {
                    resource = new CaDataSourceResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.DEFINITION_SET)
                {
                    resource = new CaDefinitionSetResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.LINK)
                {
                    resource = new CaLinkResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.PROCEDURE)
                {
                    resource = new CaProcedureResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.TABLE)
                {
                    resource = new CaTableResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.TREE)
                {
                    resource = new CaTreeResource();
                    resource.parseXml(reader);
                }
                else if (type == CaResourceType.TRIGGER)
                {
                    resource = new CaTriggerResource();
                    resource.parseXml(reader);
                }
                else
                {
                    throw new IllegalStateException("Error converting metadata file \"" + file.getAbsolutePath() + "\" to resource.");
                }
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
        }
        else
        {
            // Resources built from source files have an empty path and no id. The caller has to
            // fill in their location.
            String fileName = FileUtil.getFileName(file, false);
            String path = "";
            // An unknown source extension gives a null subtype. It reaches the final else branch,
            // where subtype.toString() throws a NullPointerException instead of the message.
            CaResourceSubType subtype = sourceFileExtensionToResourceSubType(fileExtension);

            if ((CaResourceSubType.WSDL_DEFINITION_SET == subtype) || (CaResourceSubType.XML_SCHEMA_DEFINITION_SET == subtype))
            {
                CaDefinitionSetResource defSet = new CaDefinitionSetResource();
                defSet.setName(fileName);
                defSet.setPath(path);
                defSet.setType(CaResourceType.DEFINITION_SET);
                defSet.setSubtype(subtype);

                CaXmlDocumentSet sourceDocument = new CaXmlDocumentSet();
                sourceDocument.setContents(FileUtil.readFile(file, fileEncoding));
                // The schema location is not known here, so it is set to empty.
                sourceDocument.setSchemaLocation("");

                defSet.setSourceDocument(sourceDocument);

                resource = defSet;
            }
            else if (CaResourceSubType.EXTERNAL_SQL_PROCEDURE == subtype)
            {
                CaProcedureResource proc = new CaProcedureResource();
                proc.setName(fileName);
                proc.setPath(path);
                proc.setType(CaResourceType.PROCEDURE);
                proc.setSubtype(subtype);

                // The external data source path is not known here, so it is set to empty.
                proc.setExternalDataSourcePath(path);
                proc.setExternalSqlText(FileUtil.readFile(file, fileEncoding));

                resource = proc;
            }
            else if (CaResourceSubType.SQL_SCRIPT_PROCEDURE == subtype)
            {
                CaProcedureResource proc = new CaProcedureResource();
                proc.setName(fileName);
                proc.setPath(path);
                proc.setType(CaResourceType.PROCEDURE);
                proc.setSubtype(subtype);

                proc.setScriptText(FileUtil.readFile(file, fileEncoding));
                // The model is cleared so that only the text read from the file defines the
                // procedure. The same applies to the XQuery, XSLT and SQL table branches.
                proc.setScriptModel(null);

                resource = proc;
            }
            else if (CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE == subtype)
            {
                CaProcedureResource proc = new CaProcedureResource();
                proc.setName(fileName);
                proc.setPath(path);
                proc.setType(CaResourceType.PROCEDURE);
                proc.setSubtype(subtype);

                proc.setXqueryText(FileUtil.readFile(file, fileEncoding));
                proc.setXqueryModel(null);

                resource = proc;
            }
            else if (CaResourceSubType.XSLT_TRANSFORM_PROCEDURE == subtype)
            {
                CaProcedureResource proc = new CaProcedureResource();
                proc.setName(fileName);
                proc.setPath(path);
                proc.setType(CaResourceType.PROCEDURE);
                proc.setSubtype(subtype);

                proc.setXsltText(FileUtil.readFile(file, fileEncoding));
                proc.setXsltModel(null);

                resource = proc;
            }
            else if (CaResourceSubType.SQL_TABLE == subtype)
            {
                CaTableResource table = new CaTableResource();
                table.setName(fileName);
                table.setPath(path);
                table.setType(CaResourceType.TABLE);
                table.setSubtype(subtype);

                table.setSqlText(FileUtil.readFile(file, fileEncoding));
                table.setSqlModel(null);

                resource = table;
            }
            else
            {
                throw new IllegalStateException("Error converting source file \"" + file.getAbsolutePath() + "\" to resource with subtype \"" + subtype + "\"");
            }
        }
        if (debug)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Converted file \"");
            sb.append(file.getPath());
            sb.append("\" to resource \"");
            sb.append(resource.getName());
            sb.append("\" id \"");
            sb.append(resource.getId());
            sb.append("\" type \"");
            sb.append(resource.getType().toString());
            sb.append("\" subtype \"");
            sb.append(resource.getSubtype().toString());
            sb.append("\" path \"");
            // The debug output dereferences the path, so the path must be non-null. Source-built
            // resources set it to "".
            sb.append(resource.getPath().toString());
            sb.append("\"");
            System.out.println(sb.toString());
        }
        return resource;
    }

    /**
     * Compares the provided resource to a list of CaResources, removes the first match from the list and returns it.
     * If no match is found, the method returns null.
     *
     * @param rootResource
     * @param resources
     * @return the matching resource or null
     * @throws Exception
     */
    static CaResource findCaResource(Resource rootResource, List<CaResource> resources) throws Exception
    {
        CaResource cr;
        for (Iterator<CaResource> i = resources.iterator(); i.hasNext(); )
        {
            cr = i.next();
            if ((rootResource.path.equals(cr.getPath()))
                    && (rootResource.type.equals(resourceTypeToString(cr.getType()))))
            {
                i.remove();
                return cr;
            }
        }
        return null;
    }

    /**
     * Returns true if the given type is a container or a datasource, otherwise returns false.
     *
     * @param type
     * @return true if the given type is a container or a datasource, otherwise returns false
     */
    static boolean isContainerType(CaResourceType type)
    {
        if (type == null)
        {
            return false;
        }
        // Data sources count as containers too, so this is true for both CONTAINER and
        // DATA_SOURCE.
        return ((type == CaResourceType.CONTAINER) || isDataSourceType(type));
    }

    /**
     * Returns true if the given resource subtype string is an operations container, otherwise returns false.
     *
     * @param type
     * @return true if the given subtype is an operations container, otherwise returns false
     */
    static boolean isOperationsContainer(String type)
    {
        if (type == null || "".equals(type))
        {
            return false;
        }
        else
        {
            return type.equals(resourceSubTypeToString(CaResourceSubType.OPERATIONS_CONTAINER));
        }
    }

    /**
     * Returns true if the given resource is a definition set below the web services path.
     *
     * @param p - path to resource.
     * @param type CaResourceType of resource.
     *
     * @return true if the given type is a composite web service, otherwise returns false.
     */
    static boolean isCompositeWebserviceDefinitionSet(Path p, CaResourceType type)
    {
        // The path must be non-null, and type is dereferenced, so it must be non-null as well.
        return (p.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES) && type.equals(CaResourceType.DEFINITION_SET));
    }

    /**
     * Returns true if the given type is a container or a datasource, otherwise returns false.
     *
     * @param type
     * @return true if the given type is a container or a datasource, otherwise returns false
     */
    static boolean isContainerType(String type)
    {
        if (type == null || "".equals(type))
        {
            return false;
        }
        else
        {
            return (type.equals(resourceTypeToString(CaResourceType.CONTAINER)) || isDataSourceType(type));
        }
    }

    /**
     * Returns true if the given type is a datasource, otherwise returns false.
     *
     * @param type
     * @return true if the given type is a datasource, otherwise returns false
     */
    static boolean isDataSourceType(CaResourceType type)
    {
        if (type == null)
        {
            return false;
        }
        if (type == CaResourceType.DATA_SOURCE)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the given type is a datasource, otherwise returns false.
     *
     * @param type
     * @return true if the given type is a datasource, otherwise returns false
     */
    static boolean isDataSourceType(String type)
    {
        if (type == null || "".equals(type))
        {
            return false;
        }
        else
        {
            if (type.equals(resourceTypeToString(CaResourceType.DATA_SOURCE)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the resource is owned by the domain/user composite/admin.
     *
     * @param r
     * @return true if the resource is owned by the domain/user composite/admin.
     */
    static boolean isResourceOwnedByAdminUser(Resource r)
    {
        // Only the exact, case-sensitive pair composite/admin returns true. Any null field gives
        // false.
        if (r != null && r.ownerDomain != null && r.ownerDomain.equals("composite") && r.ownerName != null && r.ownerName.equals("admin"))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the resource is owned by the domain/user composite/system.
     *
     * @param r
     * @return true if the resource is owned by the domain/user composite/system.
     */
    static boolean isResourceOwnedBySystemUser(Resource r)
    {
        if (r != null && r.ownerDomain != null && r.ownerDomain.equals("composite") && r.ownerName != null && r.ownerName.equals("system"))
        {
            return true;
        }
        return false;
    }

    /**
     * For the specified metadata file extension, return the associated resource type for this file extension.
     *
     * @param fileExtension
     *            The metadata file extension to look up, if found in the map.
     * @return If found in the mapping table, this method returns the mapped resource type, if not found, null is returned.
     */
    static CaResourceType metadataFileExtensionToResourceType(String fileExtension)
    {
        // The exact match is tried first, then the lower-cased extension. So ".TABLE"-style
        // upper-case extensions resolve only if the lower-case form is registered.
        CaResourceType type = METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.get(fileExtension);
        if (type == null && fileExtension != null)
        {
            type = METADATA_FILE_EXTENSION_TO_RESOURCE_TYPE_MAP.get(fileExtension.toLowerCase());
        }
        return type;
    }

    /**
     * Remove the composite admin and system user privileges and the composite admin group privilege
     * from the privilege entry.
     *
     * @param pe
     */
    static void removeAdminAndSystemPrivs(CaPrivilegeEntry pe)
    {
        if (pe == null)
        {
            return;
        }
        // The privilege list is edited in place through the iterator. Removing through the
        // iterator avoids a ConcurrentModificationException.
        ListIterator<CaPrivilege> it = pe.getPrivileges().listIterator();
        while(it.hasNext())
        {
            CaPrivilege priv = it.next();
            if (priv != null && "composite".equals(priv.getDomain()))
            {
                // Users named admin or system are removed, but for groups only admin is removed.
                // Entries outside the composite domain are kept.
                if (CaUserNameType.USER.equals(priv.getNameType()))
                {
                    if ("admin".equals(priv.getName()) || "system".equals(priv.getName()))
                    {
                        it.remove();
                    }
                }
                else if (CaUserNameType.GROUP.equals(priv.getNameType())
                        && "admin".equals(priv.getName()))
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * If this is a resource which can have cache configuration settings return true, otherwise return false.
     *
     * @param resource
     * @return true if cacheable, false if not.
     */
    static boolean resourceHasCacheConfig(CaResource resource)
    {
        // This must stay in step with isCachable(CaResourceType).
        if (resource != null && (resource.getType() == CaResourceType.TABLE || resource.getType() == CaResourceType.PROCEDURE))
        {
            return true;
        }
        return false;
    }

    /**
     * For the specified resource subtype, return the associated source file extension for this resource subtype.
     *
     * @param resourceSubType
     *            The resource subtype to look up, if found in the map.
     * @return If found in the mapping table, this method returns the mapped source file extension, if not found, null is returned.
     */
    static String resourceSubTypeToSourceFileExtension(CaResourceSubType resourceSubType)
    {
        String sourceFileExtension = RESOURCE_SUBTYPE_TO_SOURCE_FILE_EXTENSION_MAP.get(resourceSubType);
        if (sourceFileExtension == null)
        {
            return null;
        }
        // The maps store extensions without the dot, and callers get it prepended. For example, a
        // stored "sql" is returned as ".sql".
        return "." + sourceFileExtension;
    }

    /**
     * For the specified resource subtype, return the associated string value.
     *
     * @param resourceSubType
     *            The resource subtype to look up, if found in the map.
     * @return If found in the mapping table, this method returns the mapped string value, if not found, null is returned.
     */
    static String resourceSubTypeToString(CaResourceSubType resourceSubType)
    {
        return RESOURCE_SUBTYPE_TO_STRING_MAP.get(resourceSubType);
    }

    /**
     * Returns FileUtil.PRIVILEGE_FILE_EXTENSIONS[0] prefixed with a '.' character.
     *
     * @return the privilege file extension
     */
    static String resourceToPrivilegeFileExtension()
    {
        return "." + FileUtil.PRIVILEGE_FILE_EXTENSIONS[INDEX_NAME];
    }

    /**
     * Returns FileUtil.CACHE_CFG_FILE_EXTENSIONS[0] prefixed with a '.' character.
     *
     * @return the cache configuration file extension
     */
    static String resourceToCacheCfgFileExtension()
    {
        return "." + FileUtil.CACHE_CFG_FILE_EXTENSIONS[INDEX_NAME];
    }

    /**
     * For the specified resource type, return the associated metadata file extension for this resource type.
     *
     * @param resourceType
     *            The resource type to look up, if found in the map.
     * @return If found in the mapping table, this method returns the mapped metadata file extension prefixed with '.',
     *         if not found, null is returned.
     */
    static String resourceTypeToMetadataFileExtension(CaResourceType resourceType)
    {
        String metadataFileExtension = RESOURCE_TYPE_TO_METADATA_FILE_EXTENSION_MAP.get(resourceType);
        if (metadataFileExtension == null)
        {
            return null;
        }
        return "." + metadataFileExtension;
    }

    /**
     * Convert the provided resource type enumeration into its string value.
     *
     * @param resourceType
     * @return the string value of the resource type.
     */
    static String resourceTypeToString(CaResourceType resourceType)
    {
        return RESOURCE_TYPE_TO_STRING_MAP.get(resourceType);
    }

    /**
     * Determines whether the resource type and subtype pair represent a resource type/subtype which includes
     * source documents.
     *
     * @param typeStr
     * @param subTypeStr
     */
    static boolean resourceWithSource(String typeStr, String subTypeStr)
    {
        // Strings that are not registered map to null, and the method then returns false.
        CaResourceType type = stringToResourceType(typeStr);
        CaResourceSubType subType = stringToResourceSubType(subTypeStr);

        if (type == CaResourceType.DEFINITION_SET)
        {
            if ((CaResourceSubType.WSDL_DEFINITION_SET == subType) || (CaResourceSubType.XML_SCHEMA_DEFINITION_SET == subType))
            {
                return true;
            }
        }
        else if (type == CaResourceType.PROCEDURE)
        {
            if ((subType == CaResourceSubType.EXTERNAL_SQL_PROCEDURE) ||
                (subType == CaResourceSubType.SQL_SCRIPT_PROCEDURE) ||
                (subType == CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE) ||
                (subType == CaResourceSubType.XSLT_TRANSFORM_PROCEDURE))
            {
                return true;
            }
        }
        else if (type == CaResourceType.TABLE)
        {
            if (subType == CaResourceSubType.SQL_TABLE)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieve and write the content of the CaResource as XML to the provided Writer object.
     *
     * @param resource
     * @param fileEncoding
     * @param sw
     * @throws XmlException
     * @throws IOException
     */
    static void retrieveFileContentFromResource(CaResource resource, String fileEncoding, Writer sw)
            throws XmlException, IOException
    {
        // The resource body is wrapped in a "resource" element in the resource's own namespace.
        // The prefix is declared before the start element so that the element can use it.
        XmlWriter writer = new StreamWriter(sw, fileEncoding, true);
        writer.writeXmlDeclaration();
        writer.writeStartDocument();
        String namespace = resource.getXsNamespace();
        String prefix = resource.getXsNamespacePrefix();
        writer.writeNamespace(prefix, namespace);
        writer.writeStartElement("resource", namespace);
        resource.writeXml(writer);
        writer.writeEndElement("resource", namespace);
        writer.writeEndDocument();
        // Closing the XmlWriter happens here, so the caller should not write to sw afterwards
        // through this writer.
        writer.close();
    }

    /**
     * Given a resource, if it is to have a source file extracted, return the contents of the
     * definition set, table, sql or procedure source as a string.
     *
     * @param resource
     * @return the contents of the definition set, table, sql or procedure, or an empty string
     */
    static String retrieveSourceContentFromResource(CaResource resource)
    {
        // The cast depends on the type matching the concrete class. A mismatched type would throw
        // ClassCastException.
        if (CaResourceType.DEFINITION_SET == resource.getType())
        {
            CaDefinitionSetResource defSet = (CaDefinitionSetResource)resource;
            if ((CaResourceSubType.WSDL_DEFINITION_SET == resource.getSubtype()) || (CaResourceSubType.XML_SCHEMA_DEFINITION_SET == resource.getSubtype()))
            {
                // The source document must be non-null here, unlike in setSourceInResource, which
                // checks for null.
                return defSet.getSourceDocument().getContents();
            }
        }
        else if (CaResourceType.PROCEDURE == resource.getType())
        {
            CaProcedureResource proc = (CaProcedureResource)resource;
            String text = null;
            if (CaResourceSubType.EXTERNAL_SQL_PROCEDURE == resource.getSubtype())
            {
                text = proc.getExternalSqlText();
            }
            else if (CaResourceSubType.SQL_SCRIPT_PROCEDURE == resource.getSubtype())
            {
                text = proc.getScriptText();
            }
            else if (CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE == resource.getSubtype())
            {
                text = proc.getXqueryText();
            }
            else if (CaResourceSubType.XSLT_TRANSFORM_PROCEDURE == resource.getSubtype())
            {
                text = proc.getXsltText();
            }
            if (text != null)
            {
                return text;
            }
        }
        else if (CaResourceType.TABLE == resource.getType())
        {
            CaTableResource table = (CaTableResource)resource;
            String sqlText = null;
            if (CaResourceSubType.SQL_TABLE == resource.getSubtype())
            {
                sqlText = table.getSqlText();
            }
            if (sqlText != null)
            {
                return sqlText;
            }
        }
        // An empty string, not null, means no source. Callers test against "".
        return "";
    }

    /**
     * Set the sourceContent string into the appropriate field in the resource.
     * This method checks the type and subtype of the resource to know where to store the content.
     *
     * @param resource
     * @param sourceContent
     * @throws Exception
     */
    static void setSourceInResource(CaResource resource, String sourceContent) throws Exception
    {
        // Setting null clears the source. Subtypes without source are left untouched.
        if (CaResourceType.DEFINITION_SET == resource.getType())
        {
            if (CaResourceSubType.WSDL_DEFINITION_SET != resource.getSubtype() && CaResourceSubType.XML_SCHEMA_DEFINITION_SET != resource.getSubtype())
            {
                return;
            }
            CaDefinitionSetResource defSet = (CaDefinitionSetResource)resource;
            if (defSet.getSourceDocument() != null)
            {
                defSet.getSourceDocument().setContents(sourceContent);
            }
        }
        else if (CaResourceType.PROCEDURE == resource.getType())
        {
            CaProcedureResource proc = (CaProcedureResource)resource;
            if (CaResourceSubType.EXTERNAL_SQL_PROCEDURE == resource.getSubtype())
            {
                proc.setExternalSqlText(sourceContent);
            }
            else if (CaResourceSubType.SQL_SCRIPT_PROCEDURE == resource.getSubtype())
            {
                proc.setScriptText(sourceContent);
            }
            else if (CaResourceSubType.XQUERY_TRANSFORM_PROCEDURE == resource.getSubtype())
            {
                proc.setXqueryText(sourceContent);
            }
            else if (CaResourceSubType.XSLT_TRANSFORM_PROCEDURE == resource.getSubtype())
            {
                proc.setXsltText(sourceContent);
            }
        }
        else if (CaResourceType.TABLE == resource.getType())
        {
            CaTableResource table = (CaTableResource)resource;
            if (CaResourceSubType.SQL_TABLE == resource.getSubtype())
            {
                table.setSqlText(sourceContent);
            }
        }
    }

    /**
     * For the specified source file extension, return the associated resource subtype for this file extension.
     *
     * @param fileExtension
     *            The source file extension to look up, if found in the map.
     * @return If found in the mapping table, this method returns the mapped resource subtype, if not found, null is returned.
     */
    static CaResourceSubType sourceFileExtensionToResourceSubType(String fileExtension)
    {
        CaResourceSubType subType = SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.get(fileExtension);
        if (subType == null && fileExtension != null)
        {
            subType = SOURCE_FILE_EXTENSION_TO_RESOURCE_SUBTYPE_MAP.get(fileExtension.toLowerCase());
        }
        return subType;
    }

    /**
     * Convert the provided resource subtype string into the enumeration value.
     *
     * @param resourceSubTypeName
     * @return the value of the resource subtype.
     */
    static CaResourceSubType stringToResourceSubType(String resourceSubTypeName)
    {
        return STRING_TO_RESOURCE_SUBTYPE_MAP.get(resourceSubTypeName);
    }

    /**
     * Convert the provided resource type string into the enumeration value.
     *
     * @param resourceTypeName
     * @return the value of the resource type.
     */
    static CaResourceType stringToResourceType(String resourceTypeName)
    {
        return STRING_TO_RESOURCE_TYPE_MAP.get(resourceTypeName);
    }

    /**
     * Writes nothing when messagesOnly is set. The debug line is printed only when a file would be
     * written.
     */
    static void exportCacheConfig(File cacheFile, CaCacheConfig cacheConfig, CaResource cr, String namespace, String namespacePrefix, String fileEncoding,
            boolean messagesOnly, boolean debug) throws Exception
    {
        if (!messagesOnly)
        {
            if (debug)
            {
                System.out.println("Exporting cache config for resource \"" + cr.getPath() + "\" with type \"" +
                        cr.getType().toString() + "\" to \"" + cacheFile.getPath() + "\"");
            }
            FileUtil.writeCacheConfigFile(cacheConfig, cacheFile, fileEncoding, namespace, namespacePrefix);
        }
    }


    /**
     * Parses the file into a new CaCacheConfig. The checks and exceptions are those of
     * fileToCaObject.
     */
    public static CaCacheConfig fileToCacheConfig(File file, String fileEncoding, boolean debug) throws Exception
    {
        CaCacheConfig cacheConfig = new CaCacheConfig();
        CaResourceUtil.fileToCaObject(file, fileEncoding, debug, cacheConfig);
        return cacheConfig;
    }

    public static List<CaPrivilegeEntry> fileToCaPrivilegeEntryList(File file, String fileEncoding, boolean debug) throws Exception
    {
        // If file is null, the message building dereferences it, so a NullPointerException is
        // thrown instead of IllegalStateException.
        if (file == null || !file.exists())
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to CaPrivilegeEntry. File does not exist.");
        }
        if (file.isDirectory())
        {
            throw new IllegalStateException("Error converting directory \"" + file.getAbsolutePath() + "\" to CaPrivilegeEntry.");
        }
        if (file.exists() && file.length() == 0)
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to CaPrivilegeEntry. File is empty.");
        }

        String fileExtension = FileUtil.getFileExtension(file);
        if (fileExtension == null)
        {
            throw new IllegalStateException("CaPrivilegeEntry file \"" + file.getPath() + "\" has unknown file extension. Ignoring CaPrivilegeEntry file as a result.");
        }
        XmlReader reader = null;
        List<CaPrivilegeEntry> list = new ArrayList<CaPrivilegeEntry>();
        try
        {
            reader = new StreamReader(null, fileEncoding, new BufferedInputStream(new FileInputStream(file)));
            // The first call moves to the root element and the second to its first child. Each
            // child is parsed as one privilege entry, so a root with no children yields an empty
            // list.
            if (!reader.firstChildElement())
            {
                throw new IllegalStateException("Invalid element name \"" + reader.getName() + "\" in file \"" + file.getAbsolutePath() + "\"");
            }

            boolean next = reader.firstChildElement();
            while(next)
            {
                CaPrivilegeEntry ca = new CaPrivilegeEntry();
                ca.parseXml(reader);
                list.add(ca);
                next = reader.nextSiblingElement();
            }
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        if (debug)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Converted file \"");
            sb.append(file.getPath());
            sb.append("\" to CaPrivilegeEntry.");
            System.out.println(sb.toString());
        }
        return list;
    }

    /**
     * Parses the provided file into the provided java object.
     * @param file
     * @param fileEncoding
     * @param debug
     * @param ca
     * @throws Exception
     */
    public static void fileToCaObject(File file, String fileEncoding, boolean debug, CaJavaXmlCoder ca) throws Exception
    {
        // The name is taken before the file checks because the error messages use it. It is the
        // local part of the object's XML type.
        String name = ca.getXsType().getLocalPart();

        if (file == null || !file.exists())
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to " + name + ". File does not exist.");
        }
        if (file.isDirectory())
        {
            throw new IllegalStateException("Error converting directory \"" + file.getAbsolutePath() + "\" to " + name + ".");
        }
        if (file.exists() && file.length() == 0)
        {
            throw new IllegalStateException("Error converting file \"" + file.getAbsolutePath() + "\" to " + name + ". File is empty.");
        }

        String fileExtension = FileUtil.getFileExtension(file);
        if (fileExtension == null)
        {
            throw new IllegalStateException(name + " file \"" + file.getPath() + "\" has unknown file extension. Ignoring " + name + " file as a result.");
        }
        XmlReader reader = null;
        try
        {
            // Unlike fileToResource, this reader honours fileEncoding.
            reader = new StreamReader(null, fileEncoding, new BufferedInputStream(new FileInputStream(file)));
            if (!reader.firstChildElement())
            {
                throw new IllegalStateException("Invalid element name \"" + reader.getName() + "\" in file \"" + file.getAbsolutePath() + "\"");
            }
            // The object is filled in place, and on failure it may be left partly parsed.
            ca.parseXml(reader);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        if (debug)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Converted file \"");
            sb.append(file.getPath());
            sb.append("\" to "+name+".");
            System.out.println(sb.toString());
        }
    }
}
