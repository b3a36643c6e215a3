package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for JPush's answer to setting an alias or tags: the result code (0 done), the alias and
 * the tags.
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
