package com.brarovel.gradle.plugins.spring.integration.test

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part of `gradle integrationTest` for a boot jar that is already built:
 * `<boot jar> [waitTime]` starts the application, then stops it.
 */
fun main(args: Array<String>) {
    val project = springProject(File(args[0]))
    if (args.size > 1) project.integrationTest { waitTime = args[1].toInt() }
    val start = runCatching { project.runActions("startSpringApplication") }
    project.runActions("stopSpringApplication")
    start.exceptionOrNull()?.printStackTrace()
    // Gradle's services keep a thread alive, so the JVM is ended here as a build would end.
    exitProcess(if (start.isSuccess) 0 else 1)
}

/** A project with `java`, Spring Boot and this plugin applied by id, its `bootJar` pointed at [jar]. */
fun springProject(jar: File): Project {
    val project = ProjectBuilder.builder().build()
    listOf("java", "org.springframework.boot", "com.brarovel.spring-integration-test").forEach { project.pluginManager.apply(it) }
    project.integrationTest.bootJar!!.apply {
        destinationDirectory.set(jar.absoluteFile.parentFile)
        archiveFileName.set(jar.name)
    }
    return project
}

fun Project.runActions(name: String) {
    val task = tasks.getByName(name)
    task.actions.forEach { it.execute(task) }
}
