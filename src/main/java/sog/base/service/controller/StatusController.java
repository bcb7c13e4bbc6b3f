/*
 * Offers two GET endpoints, hidden from the Swagger docs, that report the configured
 * spring.application.name. The root path returns the name as it is, and "status" appends "-UP", so
 * the endpoint can serve as a liveness check.
 */
package sog.base.service.controller;

import javax.annotation.Resource;

import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class StatusController extends AbstractController {

    @Resource
    private Environment environment;

    @GetMapping("")
    public String index() {
        return environment.getProperty("spring.application.name");
    }

    @GetMapping("status")
    public String status() {
        // If the property is not set, the result is the text "null-UP", because concatenating null
        // gives "null".
        return environment.getProperty("spring.application.name") + "-UP";
    }
}
