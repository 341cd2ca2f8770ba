/*
 * Pretty-prints JSON in one pass over its characters, tracking the nesting level and whether the
 * scan is inside a string literal. Outside strings it drops whitespace, starts a new line after
 * openers and commas and before closers, and writes ": " for colons. isEmptyContainer and
 * previousNonBlank keep an empty {} or [] on one line.
 */
package kd.ebg.receipt.common.utils.reconciliation;

/**
 * 把紧凑的 JSON 文本排成缩进格式（每层 4 个空格），字符串内容原样保留，不改变字段顺序。
 */
public class JsonFormatTool {

    private static final String INDENT = "    ";

    public static String formatJson(String json) {
        if (json == null || json.isEmpty()) {
            return json;
        }
        StringBuilder result = new StringBuilder(json.length() * 2);
        int level = 0;
        boolean inString = false;
        // Marks that the previous string character was a backslash, so an escaped quote such as \"
        // does not end the string.
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                result.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            switch (c) {
                case '"':
                    inString = true;
                    result.append(c);
                    break;
                case '{':
                case '[':
                    result.append(c);
                    // An empty container neither raises the level nor starts a line, so "{}" is
                    // copied unchanged; its closer then finds the opener through previousNonBlank.
                    if (isEmptyContainer(json, i)) {
                        break;
                    }
                    level++;
                    newLine(result, level);
                    break;
                case '}':
                case ']':
                    // For {"a":1} this drops the level from 1 to 0 and puts the brace on a new
                    // unindented line; for "{ }" the opener was empty, so the level is left alone.
                    if (!isEmptyContainer(json, previousNonBlank(json, i))) {
                        level--;
                        newLine(result, level);
                    }
                    result.append(c);
                    break;
                case ',':
                    result.append(c);
                    newLine(result, level);
                    break;
                case ':':
                    // Only colons outside strings get the trailing space; colons inside strings
                    // were already copied as they are.
                    result.append(": ");
                    break;
                default:
                    // Whitespace between tokens is dropped because the line breaks and indentation
                    // are generated here.
                    if (!Character.isWhitespace(c)) {
                        result.append(c);
                    }
                    break;
            }
        }
        return result.toString();
    }

    /**
     * index 处的 '{' 或 '[' 后面紧跟（忽略空白）对应的结束符。
     */
    private static boolean isEmptyContainer(String json, int index) {
        if (index < 0) {
            return false;
        }
        char open = json.charAt(index);
        if (open != '{' && open != '[') {
            return false;
        }
        int next = index + 1;
        while (next < json.length() && Character.isWhitespace(json.charAt(next))) {
            next++;
        }
        return next < json.length() && json.charAt(next) == (open == '{' ? '}' : ']');
    }

    private static int previousNonBlank(String json, int index) {
        int prev = index - 1;
        while (prev >= 0 && Character.isWhitespace(json.charAt(prev))) {
            prev--;
        }
        return prev;
    }

    private static void newLine(StringBuilder result, int level) {
        result.append('\n');
        for (int i = 0; i < level; i++) {
            result.append(INDENT);
        }
    }
}
