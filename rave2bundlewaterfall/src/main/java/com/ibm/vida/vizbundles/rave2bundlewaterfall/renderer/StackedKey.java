/*
 * A fixed-size key made of string parts, used to hash and compare stacked category groups. A key
 * can be built from a list, sliced to an inclusive index range, or spliced from the prefix of a
 * previous group key and the tail of a current key.
 */
package com.ibm.vida.vizbundles.rave2bundlewaterfall.renderer;

import java.util.List;

class StackedKey
{
    private final String[] _keyParts;
    final int depth;

    private StackedKey(int _depth)
    {
        this._keyParts = new String[_depth];
        this.depth = _depth;
    }

    StackedKey(List<String> _rawKey)
    {
        this._keyParts = _rawKey.toArray(new String[_rawKey.size()]);
        depth = _keyParts.length;
    }

    /**
     * Copies parts _fromIndex through _toIndex inclusive, so indexes 1 to 2 give a key of depth 2.
     */
    StackedKey(StackedKey _fromKey, int _fromIndex, int _toIndex)
    {
        this(_toIndex - _fromIndex + 1);
        for (int i = _fromIndex; i <= _toIndex; i++)
        {
            _keyParts[i - _fromIndex] = _fromKey._keyParts[i];
        }
    }

    /**
     * Takes the first _splitLevel parts from the previous key and the rest from the current key,
     * keeping the current key's depth. The previous key needs at least _splitLevel parts.
     */
    StackedKey(StackedKey _previousGroupKey, StackedKey _currentkey, int _splitLevel)
    {
        this(_currentkey.depth);

        for (int i = 0; i < _splitLevel; i++)
        {
            _keyParts[i] = _previousGroupKey._keyParts[i];
        }
        for (int i = _splitLevel; i < depth; i++)
        {
            _keyParts[i] = _currentkey._keyParts[i];
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        for (int i = 0; i < _keyParts.length; i++)
        {
            hash ^= _keyParts[i].hashCode(); // xor ensures order of categories isn't an issue.
        }

        return hash;
    }

    @Override
    public boolean equals(Object _other)
    {
        if (!(_other instanceof StackedKey))
        {
            return false;
        }

        StackedKey other = (StackedKey) _other;
        // Depth and each part must match in order, so a key with its parts reversed is unequal
        // even though it has the same hash.
        if (other.depth != depth)
        {
            return false;
        }

        for (int i = 0; i < depth; i++)
        {
            if (!other._keyParts[i].equals(_keyParts[i]))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _keyParts.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(_keyParts[i]);
        }

        return sb.toString();
    }
}
