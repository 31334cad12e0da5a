/*
 * Ordered list of values collected by menu prompts. add copies char arrays, keeps strings,
 * flattens another Parameter's entries one level and ignores any other type. clear wipes the
 * arrays before emptying the list.
 */
package com.telrator.cmdline.encryptionutil.menu;

import com.telrator.common.security.EncryptionBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Parameter {

    List<Object> data = new ArrayList<>();

    Parameter() { }

    void add(Object obj) {
        if (obj instanceof char[]) {
            char[] buf = Arrays.copyOf((char[])obj, ((char[])obj).length);
            data.add(buf);
        } else if (obj instanceof String) {
            data.add(obj);
        } else if (obj instanceof Parameter) {
            Parameter param = (Parameter) obj;
            for (Object child: param.data) {
                if (child instanceof Parameter) {
                    // Entries added before the nested one stay in the list when this throws.
                    throw new IllegalStateException("Nested Parameter object is now allowed");
                }
                add(child);
            }
        }
    }

    void clear() {
        for (Object obj : data) {
            if (obj instanceof char[]) {
                EncryptionBuffer.wipeArray((char[]) obj);
            }
        }
        data.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object obj : data) {
            if (obj instanceof char[]) {
                // Password arrays print as blank lines, so their contents never appear.
                sb.append("\n");
            } else {
                sb.append(obj).append("\n");
            }
        }

        return sb.toString();
    }
}
