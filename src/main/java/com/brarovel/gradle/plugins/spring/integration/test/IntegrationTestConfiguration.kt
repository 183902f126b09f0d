/*
 * Holds integration-test settings, the seconds to wait for startup and the jar to run; invoking it
 * with a block configures this same instance.
 */
package com.brarovel.gradle.plugins.spring.integration.test

import org.springframework.boot.gradle.tasks.bundling.BootJar

data class IntegrationTestConfiguration(
    var waitTime: Int = 300,
    var bootJar: BootJar? = null
) {
    operator fun invoke(function: IntegrationTestConfiguration.() -> Unit) {
        function(this)
    }
}
