// Stand-in for the Facebook SDK (a sign-in service): the answer to a Graph request.
package com.facebook;

public class GraphResponse {
}
