/*
 * Screens text against a fixed table of lowercase words, each tagged with one classification, and
 * either reports a listed word it finds or masks every match. A static initializer fills the table
 * once when the class loads. The public EnumSet fields pair groups of classifications with control
 * flags, and every public method passes its input through filterWords with one of these pairs.
 * With failFast the first matching table key comes back, so a non-null result means a hit. With
 * replace a masked copy of the input comes back. Without catchEmbeddedWords a match counts only
 * when no letter touches either end of it.
 */
package com.netflix.apputils;

import java.util.EnumSet;
import java.util.HashMap;

public class Censor
{
    private Censor() { }

    /**
     * Both enums are private, so outside callers cannot name these types and can only pass the
     * public EnumSet constants declared below.
     */
    private enum CensorClassification {Netflix, Naughty, Filthy, Slang}
    private enum CensorControl {replace, catchEmbeddedWords, failFast}

    /**
     * Keys must be lowercase, because they are matched against a lowercased copy of the input; a
     * key with an uppercase letter could never match. Each word has exactly one classification,
     * since a repeated put overwrites the earlier one.
     */
    private static final HashMap<String, CensorClassification> wordList = new HashMap<String, CensorClassification>();

    /**
     * This block has to stay below the wordList declaration: static initializers run in source
     * order, and moved above it, wordList would still be null when initializeBadWords runs.
     */
    static
    {
        initializeBadWords();
    }

    public static final EnumSet<CensorClassification> FilthyAndNaughty = EnumSet.of(CensorClassification.Filthy,
                                                                                    CensorClassification.Slang,
                                                                                    CensorClassification.Naughty);
    public static final EnumSet<CensorClassification> NaughtyAndNetflix = EnumSet.of(CensorClassification.Netflix,
                                                                                    CensorClassification.Slang,
                                                                                    CensorClassification.Naughty);
    public static final EnumSet<CensorClassification> Naughty = EnumSet.of(CensorClassification.Slang,
                                                                                    CensorClassification.Naughty);
    /**
     * Unlike the Naughty set, this one leaves out Slang, so words such as "www" are not caught by
     * it.
     */
    public static final EnumSet<CensorClassification> Postal = EnumSet.of(CensorClassification.Naughty);

    public static final EnumSet<CensorControl> failFast = EnumSet.of(CensorControl.failFast);
    public static final EnumSet<CensorControl> replace = EnumSet.of(CensorControl.replace);

    /**
     * Adding catchEmbeddedWords drops the word-boundary check, so "ass" is found inside "class".
     */
    public static final EnumSet<CensorControl> failFastEmbed = EnumSet.of(CensorControl.failFast,
                                                                         CensorControl.catchEmbeddedWords);

    public static final EnumSet<CensorControl> replaceEmbed = EnumSet.of(CensorControl.replace,
                                                                         CensorControl.catchEmbeddedWords);
    
    /**
     * Returns true precisely when isCensored(input, FilthyAndNaughty, failFastEmbed)
     */
    public static boolean isFilthyEmbeded(String input)
    {
    	return isCensored(input, FilthyAndNaughty, failFastEmbed);
    }
    
    /**
     * Returns true precisely when isCensored(input, FilthyAndNaughty, failFast)
     */
    public static boolean isFilthy(String input)
    {
    	return isCensored(input, FilthyAndNaughty, failFast);
    }

    /**
     * Returns true precisely when isCensored(input, Naughty, failFast)
     */
    public static boolean isNaughty(String input)
    {
    	// The Naughty set includes Slang, so any text containing "http" or "www" counts as naughty
    	// here.
    	return isCensored(input, Naughty, failFast);
    }

    /**
     * Returns true precisely when isCensored(input, NaughtyAndNetflix, failFast)
     */
    public static boolean isNaughtyOrNetflix(String input)
    {
    	return isCensored(input, NaughtyAndNetflix, failFast);
    }

    /**
     * Returns true precisely when filterWords(input, classification, control) is non-null;
     */
    public static boolean isCensored(String input, EnumSet<CensorClassification> classification, EnumSet<CensorControl> control)
    {
       // If the control set contains replace, this is true for every non-null input, because
       // filterWords then returns the masked copy even when nothing matched.
       return filterWords(input, classification, control) != null;
    }

    /**
     * Replaces filtered words in a string with a sequence of the correct length from a symbol set
     */
    public static String replaceFilteredWords(String input, EnumSet<CensorClassification> classification)
    {
        // Embedded words are left alone here, because the control set has no catchEmbeddedWords.
        return filterWords(input, classification, replace);
    }

    /**
     * Returns the first word found to be filtered according to the given classification.
     */
    public static String getFirstFilteredWord(String input, EnumSet<CensorClassification> classification)
    {
        // Returns the matched table key in lowercase, not the text as the caller typed it. Which
        // word is "first" follows HashMap iteration order, not its position in the input.
        return filterWords(input, classification, failFast);
    }

    /**
     * The general filter method
     */
    private static String filterWords(String input, EnumSet<CensorClassification> classification, EnumSet<CensorControl> control)
    {
	    if (input == null)
	    {
		    return null;
	    }

        // Each character is lowercased on its own so the copy keeps exactly the input's length.
        // Every index found in it is then also valid in input and in output.
        char[] lowerCasedChars = input.toCharArray();
        for (int i = 0; i < lowerCasedChars.length; i++) lowerCasedChars[i] = Character.toLowerCase(lowerCasedChars[i]);
        String lowerCasedInput = new String(lowerCasedChars);
        StringBuffer output = null;
        // output stays null unless replace is set. A null output marks failFast mode, where only a
        // returned word signals a hit.
        if (control.contains(CensorControl.replace)) output = new StringBuffer(input);
		for (String badWord : wordList.keySet())
		{
            CensorClassification wordClassification = wordList.get(badWord);
            // Words whose classification is not in the requested set are skipped, so the set alone
            // decides which table entries apply.
            if (!classification.contains(wordClassification))
            {
                continue;
            }

			// Every occurrence of each word is examined; one skipped as embedded does not stop
			// the search for later occurrences.
			int startIndex = lowerCasedInput.indexOf(badWord);
			// Each new search starts one character past the last hit, so overlapping hits are
			// found too: "ass" in "assass" at 0 and then at 3.
			for (; startIndex != -1; startIndex = lowerCasedInput.indexOf(badWord, startIndex + 1))
			{
            // The boundary check reads neighbours from the original input. Case does not change
            // whether a character is a letter, so the result is the same as for the lowercased
            // copy.
            if (!control.contains(CensorControl.catchEmbeddedWords))
            {
                int indexBeforeWord = startIndex - 1;
                int indexAfterWord = startIndex + badWord.length();
                boolean badWordAtBeginningOfString = (indexBeforeWord < 0);
                boolean badWordAtEndOfString = (indexAfterWord >= lowerCasedInput.length());
                // The check runs unless the word fills the whole string. A missing neighbour is
                // treated as a space, which passes. Example: "ass!" matches, while "class" is
                // skipped because 'l' comes before "ass".
                if (!(badWordAtBeginningOfString && badWordAtEndOfString))
                {
                    char charBeforeWord = ((badWordAtBeginningOfString) ? ' ' : input.charAt(indexBeforeWord));
                    if (Character.isLetter(charBeforeWord)) continue;
                    char charAfterWord = (badWordAtEndOfString) ? ' ' : input.charAt(indexAfterWord);
                    if (Character.isLetter(charAfterWord)) continue;
                }
            }
            if (control.contains(CensorControl.replace))
            {
                // Each hit is overwritten with an equal-length prefix of REPLACE_CHARS, so later
                // indices stay aligned. For example, "shit" becomes "*$@#". REPLACE_CHARS must be
                // at least as long as the longest listed word.
                if (output != null) output.replace(startIndex, startIndex + badWord.length(), REPLACE_CHARS.substring(0, badWord.length()));
            }
            else return badWord;
			}
		}
        // A null result means either null input or failFast mode with no hit. In replace mode this
        // is the masked copy, which is returned even when no word was found.
        return (output == null) ? null : output.toString();
    }

    /**
     * Runs only from the static initializer, during class initialization. The map is only read
     * after that.
     */
    private static synchronized void initializeBadWords()
    {
        wordList.put("sex", CensorClassification.Filthy);
        wordList.put("sexy", CensorClassification.Filthy);
        wordList.put("porn", CensorClassification.Filthy);
        wordList.put("laid", CensorClassification.Filthy);
        wordList.put("naked", CensorClassification.Filthy);
        wordList.put("badass", CensorClassification.Filthy);
        wordList.put("suck", CensorClassification.Filthy);
        wordList.put("erotic", CensorClassification.Filthy);
        wordList.put("sexploitation", CensorClassification.Filthy);
        wordList.put("fuk", CensorClassification.Filthy);

		// Entries with spaces or asterisks are matched as literal substrings. Only letters count
		// as boundaries, so for example "f*ck" still needs non-letters on both sides.
		wordList.put("a*s*s", CensorClassification.Naughty);
		wordList.put("ass", CensorClassification.Naughty);
        wordList.put("asses", CensorClassification.Naughty);
		wordList.put("asshole", CensorClassification.Naughty);
		wordList.put("bastard", CensorClassification.Naughty);
		wordList.put("bitch", CensorClassification.Naughty);
        wordList.put("bullshi*t", CensorClassification.Naughty);
		wordList.put("bullshit", CensorClassification.Naughty);
		wordList.put("chucha", CensorClassification.Naughty);
		wordList.put("clitoris", CensorClassification.Naughty);
		wordList.put("cunt", CensorClassification.Naughty);
		wordList.put("f u c k", CensorClassification.Naughty);
		wordList.put("f*ck", CensorClassification.Naughty);
		wordList.put("f*u*c*k", CensorClassification.Naughty);
		wordList.put("fag", CensorClassification.Naughty);
		wordList.put("faggot", CensorClassification.Naughty);
		wordList.put("fuck", CensorClassification.Naughty);
		wordList.put("fuckin", CensorClassification.Naughty);
		wordList.put("fucking", CensorClassification.Naughty);
		wordList.put("gang bang", CensorClassification.Naughty);
		wordList.put("gangbang", CensorClassification.Naughty);
		wordList.put("jack off", CensorClassification.Naughty);
		wordList.put("masturbate", CensorClassification.Naughty);
		wordList.put("net flic", CensorClassification.Naughty);
		wordList.put("net flics", CensorClassification.Naughty);
		wordList.put("net flixxxxxxxxxxxxxxxxxxxxxx", CensorClassification.Naughty);
		wordList.put("netflex", CensorClassification.Naughty);
		wordList.put("netflic", CensorClassification.Naughty);
		wordList.put("netflicks", CensorClassification.Naughty);
		wordList.put("netflics", CensorClassification.Naughty);
		wordList.put("netfliix", CensorClassification.Naughty);
		wordList.put("netflixx", CensorClassification.Naughty);
        wordList.put("netfilx", CensorClassification.Naughty);
		wordList.put("nflx", CensorClassification.Naughty);
		wordList.put("nigger", CensorClassification.Naughty);
		wordList.put("penis", CensorClassification.Naughty);
		wordList.put("phuc", CensorClassification.Naughty);
		wordList.put("phuck", CensorClassification.Naughty);
		wordList.put("phuk", CensorClassification.Naughty);
		wordList.put("porno", CensorClassification.Naughty);
		wordList.put("prick", CensorClassification.Naughty);
		wordList.put("pubic", CensorClassification.Naughty);
		wordList.put("pussy", CensorClassification.Naughty);
		wordList.put("s h i t", CensorClassification.Naughty);
		wordList.put("s*h*i*t", CensorClassification.Naughty);
		wordList.put("scrotum", CensorClassification.Naughty);
		wordList.put("shit", CensorClassification.Naughty);
		wordList.put("shitless", CensorClassification.Naughty);
		wordList.put("shitty", CensorClassification.Naughty);
		wordList.put("skank", CensorClassification.Naughty);
		wordList.put("slut", CensorClassification.Naughty);
		wordList.put("tits", CensorClassification.Naughty);
		wordList.put("towel head", CensorClassification.Naughty);
		wordList.put("vagina", CensorClassification.Naughty);
		wordList.put("whore", CensorClassification.Naughty);

		wordList.put("cooter", CensorClassification.Slang);
		wordList.put("http", CensorClassification.Slang);
		wordList.put("www", CensorClassification.Slang);

		wordList.put("netflix", CensorClassification.Netflix);
		wordList.put("net flix", CensorClassification.Netflix);
    }
    /**
     * Supplies the mask for replaced words. Only a prefix as long as the matched word is ever
     * used.
     */
    private static final String REPLACE_CHARS = "*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^*$@#$?%^";
}
