/*
 * Expands placeholder references in virtual service responses using values taken from the incoming
 * request. For each response with magic strings enabled, process first rebuilds the metadata
 * entries. For non-binary bodies it then rewrites the body in a fixed order: arguments,
 * attributes, metadata, template and finally ${operation}. Every section pass goes through
 * replaceReferenceInText, which looks names up in the matching request multimap. The
 * exceptionMessage field is set before each pass so that a failed lookup reports which request
 * section lacked the key.
 */
package com.ca.codesv.engine.filter;

import com.ca.codesv.engine.filter.exception.FilterException;
import com.ca.codesv.engine.filter.exception.MagicStringException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagicStringFilter implements TransactionFilter {

  private static final Logger logger = LoggerFactory.getLogger(MagicStringFilter.class);

  /**
   * Name of the request section currently being processed; it is only read when building the
   * MagicStringException message for a missing key.
   */
  private String exceptionMessage = "";

  /**
   * Replaces every ${operation} in text with the request's operation, quoted so that $ or \ inside
   * it are taken literally. The first find already replaces all occurrences through replaceAll,
   * and later finds still scan the original text and change nothing more.
   */
  private static String replaceOperationInText(String text, Request request) {
    Pattern p = Pattern.compile("\\$\\{operation\\}");
    Matcher m = p.matcher(text);
    String result = text;
    while (m.find()) {
      String matchedRegex = m.group(); // ${operation}
      String meta = matchedRegex.substring(2, matchedRegex.length() - 1);
      result = result.replaceAll("\\$\\{" + meta + "\\}", Matcher.quoteReplacement(request.getOperation()));
    }
    return result;
  }

  @Override
  public List<Response> process(RawRequest rawRequest, Request request, List<Response> responses) {
    // The result keeps the order and size of the input list, and responses with magic strings
    // disabled are added unchanged.
    List<Response> modifiedResponses = new ArrayList<Response>();
    for (Response response : responses) {
      if (response.areMagicStringsEnabled()) {
        try {
          // Metadata is replaced on a copy returned by createCopyWithMeta, so the reference is
          // reassigned before the body steps and before the response is added to the result.
          response = replaceReferenceInResponseMeta(request, response);
          // Binary bodies are left untouched, and only their metadata is expanded.
          if (!response.isBinary()) {
            exceptionMessage = "arguments";
            // Each pass decodes the current body, so a value inserted here that itself contains a
            // later-section reference such as ${template.x} is expanded by the later pass, but not
            // the other way round.
            replaceReferenceInResponseBody("argument", request.getArguments(), response);
            exceptionMessage = "attributes";
            replaceReferenceInResponseBody("attribute", request.getAttributes(), response);
            exceptionMessage = "metadata";
            replaceReferenceInResponseBody("metadata", request.getMeta(), response);
            exceptionMessage = "template";
            replaceReferenceInResponseBody("template", request.getTemplateMap(), response);
            replaceOperationInResponseBody(request, response);
          }
        } catch (UnsupportedEncodingException e) {
          logger.error("Problem when applying magic string filter: ", e);
          throw new FilterException("Exception when applying magic string filter: ", e);
        } catch (MagicStringException e) {
          logger.error("Problem when applying magic string filter: ", e);
          throw new FilterException("Exception when applying magic string filter: ", e);
        }
      }
      modifiedResponses.add(response);
    }
    return modifiedResponses;
  }

  /**
   * Replaces each reference matched by pattern with the value for the part after the first dot.
   * For example, with arguments id -> 42, "id=${argument.id}" becomes "id=42". The matcher keeps
   * scanning the original text while textToReplace is rewritten, and replaceAll swaps every copy
   * of a reference on its first match.
   */
  private String replaceReferenceInText(String pattern, String textToReplace, ListMultimap<String, String> multimap) throws MagicStringException {
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(textToReplace);
    while (m.find()) {
      String matchedRegex = m.group(); // ${namespace.name}
      String reference = matchedRegex.substring(2, matchedRegex.length() - 1);
      String meta = reference.substring(reference.indexOf(".") + 1);
      try {
        textToReplace = textToReplace.replaceAll("\\$\\{" + reference + "\\}",
                Matcher.quoteReplacement(FilterUtils.getValueFromMultimap(meta, multimap)));
      } catch (IllegalArgumentException e) {
        throw new MagicStringException("Request's " + exceptionMessage + " don't contain key with name <" + meta + ">"
                , e);
      }
    }
    return textToReplace;
  }

  private void replaceReferenceInResponseBody(String prefix, ListMultimap<String, String> multimap,
                                              Response response) throws MagicStringException {
    // The body bytes are decoded and then re-encoded with the response charset.
    String body = replaceReferenceInText("\\$\\{" + prefix + "\\.([a-zA-Z0-9_\\-]*)\\}",
            new String(response.getBody(), response.getCharset()), multimap);
    response.setBody(body.getBytes(response.getCharset()));
  }

  /**
   * Runs every metadata key and value through the same four sections and ${operation} as the body,
   * collecting the results in a new multimap. Entries whose keys become equal after replacement
   * end up as several values under one key.
   */
  private Response replaceReferenceInResponseMeta(Request request, Response response) throws MagicStringException {
    ListMultimap<String, String> multimap = ArrayListMultimap.create();
    Map.Entry<String, String> modifiedEntry;
    for (Map.Entry<String, String> entry : response.getMetaData().entries()) {
      exceptionMessage = "arguments";
      modifiedEntry = replaceEntry("argument", entry, request.getArguments());
      exceptionMessage = "attributes";
      modifiedEntry = replaceEntry("attribute", modifiedEntry, request.getAttributes());
      exceptionMessage = "metadata";
      modifiedEntry = replaceEntry("metadata", modifiedEntry, request.getMeta());
      exceptionMessage = "template";
      modifiedEntry = replaceEntry("template", modifiedEntry, request.getTemplateMap());
      modifiedEntry = new AbstractMap.SimpleEntry<String, String>
              (replaceOperationInText(modifiedEntry.getKey(), request),
                      replaceOperationInText(modifiedEntry.getValue(), request));
      multimap.put(modifiedEntry.getKey(), modifiedEntry.getValue());
    }

    return response.createCopyWithMeta(multimap);
  }

  /**
   * Applies one section's pattern to both key and value and returns a new entry, leaving the input
   * entry unchanged.
   */
  private Map.Entry<String, String> replaceEntry(String prefix, Map.Entry<String, String> entry,
                                                 ListMultimap<String, String> requestMultiMap) throws MagicStringException {
    String pattern = "\\$\\{" + prefix + "\\.([a-zA-Z0-9_\\-]*)\\}";
    String key = replaceReferenceInText(pattern, entry.getKey(), requestMultiMap);
    String value = replaceReferenceInText(pattern, entry.getValue(), requestMultiMap);
    return new AbstractMap.SimpleEntry<String, String>(key, value);
  }

  private void replaceOperationInResponseBody(Request request, Response response) throws UnsupportedEncodingException {
    String body = new String(response.getBody(), response.getCharset());
    response.setBody(replaceOperationInText(body, request).getBytes(response.getCharset()));
  }

}
