package com.melrelix.web.view

import com.vaadin.flow.component.page.AppShellConfigurator
import com.vaadin.flow.component.page.Push
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * The Spring Boot start of the web app; push lets Hazelcast listener threads update the page.
 */
@SpringBootApplication
@Push
open class Application : AppShellConfigurator

fun main(args: Array<String>) {
    runApplication<Application>(*args)
}
