/*
 * Starts the Spring Boot application, which picks up the controllers and utilities under this
 * package.
 */
package com.belrono;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ChatterBoxApplication {

    public static void main(String[] args) {
        SpringApplication.run(ChatterBoxApplication.class, args);
    }

}
