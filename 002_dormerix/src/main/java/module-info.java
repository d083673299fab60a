/**
 * Exports the servlet API packages and opens the resources package to runtime reflective access.
 */
module jetty.servlet.api {
	exports jakarta.servlet;
	exports jakarta.servlet.annotation;
	exports jakarta.servlet.descriptor;
	exports jakarta.servlet.http;
	exports jakarta.servlet.resources;
	opens jakarta.servlet.resources;
}
