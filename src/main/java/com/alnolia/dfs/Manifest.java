/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.alnolia.dfs;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alnolia.dfs.permission.C2D_MESSAGE";
    }
}
