package com.ca.codesv.engine.filter;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;

import java.util.List;

/**
 * process declares no checked exceptions, so implementations must report failures unchecked.
 */
public interface TransactionFilter {

  /** Process list of responses against specified raw request and request. Returns modified list of responses. */
  List<Response> process(RawRequest rawRequest, Request request, List<Response> responses);

}
