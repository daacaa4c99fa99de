package com.brabelia.tools.toolshell.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the words of one command line. Words are separated by white space; a span in
 * single or double quotes belongs to one word, and its quotes are dropped from the word. The
 * original line is kept, so {@link #wordsToString(Iterator)} gives the rest of the line exactly
 * as it was typed (quotes included), which SQL and echo need.
 */
public class CommandIterator implements Iterator {

    private String line;
    private List words = new ArrayList();
    private List starts = new ArrayList();
    private int index = 0;

    /**
     * Splits a typed line into its words.
     */
    public CommandIterator(String line) {
        this.line = line;
        int pos = 0;
        int length = line.length();
        while (pos < length) {
            while (pos < length && Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
            if (pos >= length) {
                break;
            }
            starts.add(Integer.valueOf(pos));
            StringBuffer word = new StringBuffer();
            while (pos < length && !Character.isWhitespace(line.charAt(pos))) {
                char c = line.charAt(pos++);
                if (c == '"' || c == '\'') {
                    // A quoted span runs to the matching quote, or to the end of the line.
                    int end = line.indexOf(c, pos);
                    if (end < 0) {
                        end = length;
                    }
                    word.append(line.substring(pos, end));
                    pos = Math.min(end + 1, length);
                } else {
                    word.append(c);
                }
            }
            words.add(word.toString());
        }
    }

    /**
     * Iterates over words that are already split, e.g. the words of a command given on the
     * command line.
     */
    public CommandIterator(String[] words) {
        for (int i = 0; i < words.length; i++) {
            this.words.add(words[i]);
        }
    }

    public boolean hasNext() {
        return index < words.size();
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return words.get(index++);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the number of words of the line
     */
    public int size() {
        return words.size();
    }

    /**
     * @return a new iterator over the same line, at its first word
     */
    public CommandIterator restart() {
        CommandIterator copy = new CommandIterator(new String[0]);
        copy.line = line;
        copy.words = words;
        copy.starts = starts;
        return copy;
    }

    /**
     * Returns the words that the iterator has not yet returned, as one string, and moves the
     * iterator to the end. For a typed line this is the rest of the line as it was typed;
     * otherwise the words are joined with single spaces.
     */
    public static String wordsToString(Iterator iter) {
        if (iter instanceof CommandIterator) {
            CommandIterator cmdIter = (CommandIterator) iter;
            if (cmdIter.line != null && cmdIter.hasNext()) {
                int start = ((Integer) cmdIter.starts.get(cmdIter.index)).intValue();
                cmdIter.index = cmdIter.words.size();
                return cmdIter.line.substring(start).trim();
            }
        }
        StringBuffer text = new StringBuffer();
        while (iter.hasNext()) {
            text.append(iter.next());
            if (iter.hasNext()) {
                text.append(' ');
            }
        }
        return text.toString();
    }
}
