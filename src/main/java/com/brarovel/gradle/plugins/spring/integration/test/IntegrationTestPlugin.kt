/*
 * Wires three tasks around a Gradle Test task named integrationTest: startSpringApplication
 * launches the boot jar in a child JVM with the integrationTest profile and waits until its log
 * shows startup, and stopSpringApplication destroys it afterwards. The child process and its
 * shutdown hook live in local variables that the task actions capture and share. A reader thread
 * echoes the child's output and sets a flag that the start task polls once a second. Settings come
 * from the integrationTest extension, which is created on first access.
 */
package com.brarovel.gradle.plugins.spring.integration.test

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.slf4j.LoggerFactory
import org.springframework.boot.gradle.tasks.bundling.BootJar
import java.util.concurrent.atomic.AtomicBoolean

class IntegrationTestPlugin : Plugin<Project> {

    override fun apply(target: Project) {
        // Defaults to the project's bootJar task when none is set yet; getByName fails the apply
        // if that task does not exist.
        if (target.integrationTest.bootJar == null) {
            target.integrationTest.bootJar = target.tasks.getByName("bootJar") as BootJar
        }
        var app: Process? = null
        var shutdownHook: Thread? = null
        val integrationTest = target.tasks.register("integrationTest",Test::class.java).get()
        val stopSpringApplication = target.tasks.register("stopSpringApplication").get().apply {
            mustRunAfter(integrationTest)
        }.doLast {
            app?.destroy()
            shutdownHook?.let { Runtime.getRuntime().removeShutdownHook(it) }
        }
        val startSpringApplication = target.tasks.register("startSpringApplication").get().run {
            // This is evaluated at apply time, so the dependency uses the jar set then, while the
            // action below reads the setting again when it runs.
            dependsOn(target.integrationTest.bootJar)
            // Finalizing makes the stop task run even if startup fails, so the child is not left
            // running.
            finalizedBy(stopSpringApplication)
            doLast {
                val jarPath = (target.integrationTest.bootJar as BootJar).archiveFile.get().asFile.toPath().toAbsolutePath().toString()
                app = Runtime.getRuntime().exec(arrayOf("java", "-jar", jarPath, "--spring.profiles.active=integrationTest"))
                // Kills the child if the Gradle JVM exits before the stop task runs.
                Runtime.getRuntime().addShutdownHook(Thread {
                    app!!.destroy()
                }.also { shutdownHook = it })
                val running = AtomicBoolean(false)
                // Echoes the child's output and sets running once a complete line matches the
                // startup message. It ends at the end of the output, when the process exits or a read throws.
                Thread{
                    var lastLine = StringBuilder()
                    while (app!!.isAlive) {
                        try {
                            val b = app!!.inputStream.read().takeIf { it >= 0 }?.toChar() ?: break
                            System.out.write(b.toInt())
                            if (b == '\n') {
                                // Spring Boot logs this line once the application is up
                                if ("(.*?Started Application in .*? \\(JVM running for.*)".toRegex().matches(lastLine.toString())) {
                                    running.set(true)
                                }
                                lastLine = StringBuilder()
                            } else {
                                lastLine.append(b)
                            }
                        } catch (e: Exception) {
                            break
                        }
                    }
                }.start()
                // Polls up to waitTime+1 times, one second apart, so the default of 300 allows
                // about 301 seconds; a child that has exited fails the task at the next poll.
                for (i in 0..target.integrationTest.waitTime){
                    Thread.sleep(1000)
                    if (!app!!.isAlive) {
                        throw GradleException("Application could not be started")
                    }
                    if (running.get()){
                        break
                    }
                }
                if (!running.get()){
                    LoggerFactory.getLogger(this::class.java).error("Application still not running after 5 Minutes")
                    throw GradleException("Application could not be started")
                }
            }
        }
        // Running integrationTest therefore builds the jar, starts the app, runs the tests and
        // then stops the app.
        integrationTest.dependsOn(startSpringApplication)
    }
}

/**
 * Returns the registered extension, or creates and registers one, so every later access sees the
 * same instance.
 */
val Project.integrationTest: IntegrationTestConfiguration
    get() {
        return extensions.findByType(IntegrationTestConfiguration::class.java)
            ?: IntegrationTestConfiguration().also { extensions.add("integrationTest", it) }
    }
