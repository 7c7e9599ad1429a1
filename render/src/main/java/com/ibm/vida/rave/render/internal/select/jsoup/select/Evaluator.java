package com.ibm.vida.rave.render.internal.select.jsoup.select;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Evaluates whether a scene node matches a part of a CSS selector.
 */
public abstract class Evaluator {

    /**
     * @param root
     *            the node the query runs from
     * @param element
     *            the node to test
     * @return whether the node matches
     */
    public abstract boolean matches(SceneNode root, SceneNode element);

    /** Matches every node: <code>*</code> */
    public static final class AllElements extends Evaluator {
        public boolean matches(SceneNode root, SceneNode element) {
            return true;
        }
    }

    /** Matches by node name, ignoring case: <code>rect</code> */
    public static final class Tag extends Evaluator {
        private final String tagName;

        public Tag(String tagName) {
            this.tagName = tagName;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            // Comparing on the selector's name keeps a node without a name from throwing; it just
            // does not match.
            return tagName.equalsIgnoreCase(element.getName());
        }
    }

    /** Matches by id: <code>#id</code> */
    public static final class Id extends Evaluator {
        private final String id;

        public Id(String id) {
            this.id = id;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            // Calling equals on the selector's id means a null conversion result gives false
            // rather than an exception.
            return id.equals(ObjectConverter.toString(element.getAttribute("id")));
        }
    }

    /** Matches by class name: <code>.name</code> */
    public static final class ClassName extends Evaluator {
        private final String className;

        public ClassName(String className) {
            this.className = className;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            return element.containsClass(className);
        }
    }

    /** Matches the first child of its parent: <code>:first-child</code> */
    public static final class FirstChild extends Evaluator {
        public boolean matches(SceneNode root, SceneNode element) {
            SceneNode parent = element.getParentNode();
            // A node without a parent, such as a root, is never a first child.
            return parent != null && parent.getFirstChild() == element;
        }
    }

    /** Matches nodes that have the attribute: <code>[key]</code> */
    public static final class Attribute extends Evaluator {
        private final String key;

        public Attribute(String key) {
            this.key = key;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            // Only presence counts, so any non-null value matches, including an empty one.
            return element.getAttribute(key) != null;
        }
    }

    /** The base of the evaluators that compare the value of an attribute: <code>[key op value]</code> */
    public abstract static class AttributeKeyPair extends Evaluator {
        final String key;
        final String value;

        AttributeKeyPair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            Object attr = element.getAttribute(key);
            // A node without the attribute fails every value test. Because of this, [a!=v], built
            // as Not of equality, matches nodes that lack a.
            return attr != null && matches(ObjectConverter.toString(attr));
        }

        /** @return whether the value of the attribute, which the node has, matches */
        abstract boolean matches(String attr);
    }

    /** <code>[key=value]</code> */
    public static final class AttributeWithValue extends AttributeKeyPair {
        public AttributeWithValue(String key, String value) {
            super(key, value);
        }

        boolean matches(String attr) {
            // This is an exact, case-sensitive comparison of the attribute's string form.
            return value.equals(attr);
        }
    }

    /** <code>[key^=value]</code> */
    public static final class AttributeWithValueStarting extends AttributeKeyPair {
        public AttributeWithValueStarting(String key, String value) {
            super(key, value);
        }

        boolean matches(String attr) {
            // An empty value matches nothing, as in CSS. Without the length check every present
            // attribute would match, since startsWith("") is true.
            return value.length() > 0 && attr.startsWith(value);
        }
    }

    /** <code>[key$=value]</code> */
    public static final class AttributeWithValueEnding extends AttributeKeyPair {
        public AttributeWithValueEnding(String key, String value) {
            super(key, value);
        }

        boolean matches(String attr) {
            // An empty value matches nothing, as in CSS.
            return value.length() > 0 && attr.endsWith(value);
        }
    }

    /** <code>[key*=value]</code> */
    public static final class AttributeWithValueContaining extends AttributeKeyPair {
        public AttributeWithValueContaining(String key, String value) {
            super(key, value);
        }

        boolean matches(String attr) {
            // An empty value matches nothing, as in CSS.
            return value.length() > 0 && attr.contains(value);
        }
    }
}
