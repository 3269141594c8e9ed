/*
 * Comparator over Tracer block entries that divides each block's time by the entry's integer
 * value. Ties on the rounded average fall back to the block counts.
 */
package com.lanvino.common.util.internal;

import java.util.Comparator;
import java.util.Map;

// Orders blocks by descending rounded average time, then by descending count.
final class BlockAverageComparatorFirst implements Comparator<Map.Entry<Tracer.Block, Integer>>
{
    @Override
    public int compare(Map.Entry<Tracer.Block, Integer> lhs, Map.Entry<Tracer.Block, Integer> rhs)
    {
        // Math.round returns an int that is widened back to float. For example, time 10 over value
        // 4 gives 2.5, which rounds to 3.
        float avgLHS = Math.round(lhs.getKey().time / (float)lhs.getValue());
        float avgRHS = Math.round(rhs.getKey().time / (float)rhs.getValue());
        return avgRHS == avgLHS ? rhs.getKey().count - lhs.getKey().count
                : (int) (avgRHS - avgLHS);
    }
}
