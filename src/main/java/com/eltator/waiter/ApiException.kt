package com.eltator.waiter

/**
 * A non-2xx answer from the server; message is the server's own. Not an IOException, so it is
 * neither retried nor reported as a connection failure.
 */
class ApiException(val status: Int, message: String) : Exception(message)
