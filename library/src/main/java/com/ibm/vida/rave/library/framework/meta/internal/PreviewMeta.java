/*
 * Holds one preview entry: its file, tags and format. copy() gives the new entry its own tag list,
 * so changes to that list do not reach the original, while the file and format strings are reused.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;

public class PreviewMeta {

        private final String _file;
        private final ArrayEx<String> _tags;
        private final String _format;

        public PreviewMeta(String file, ArrayEx<String> tags, String format)
        {
                _file = file;
                _tags = tags;
                _format = format;
        }

        public String file()
        {
                return _file;
        }

        public ArrayEx<String> tags()
        {
                return _tags;
        }

        public PreviewMeta copy()
        {
                ArrayEx<String> tag = new ArrayEx<String>();
                for (String t : tags()) {
                        tag.add(t);
                }
                PreviewMeta result = new PreviewMeta(_file, tag, _format);
                return result;
        }

}
