/*
 * Checks how the plugin wires `bootJar`, `startSpringApplication`, `integrationTest` and
 * `stopSpringApplication` together, using `springProject` and `runActions` from Example.kt. The
 * tests run task actions directly instead of a Gradle build. Each jar is compiled at test time
 * into the temporary directory, so the process it starts can be found by that directory's path.
 */
package com.brarovel.gradle.plugins.spring.integration.test

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.spi.ToolProvider

class IntegrationTestPluginTest {
    @TempDir
    lateinit var dir: File

    /** A jar whose main class `Application` runs [main] and then stays up. */
    private fun jar(main: String): File {
        // After running the given code, the application sleeps 60 seconds, so it stays alive until
        // the stop task ends it.
        File(dir, "Application.java").writeText("public class Application { public static void main(String[] a) throws Exception { $main Thread.sleep(60000); } }")
        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "$dir/Application.java")
        // The `cfe` options create the jar with `Application` as its entry point, so `java -jar`
        // can run it.
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", "$dir/app.jar", "Application", "-C", "$dir", "Application.class")
        return File(dir, "app.jar")
    }

    private fun assertStartFails(project: Project) {
        val e = assertThrows<GradleException> { project.runActions("startSpringApplication") }
        assertEquals("Application could not be started", e.message)
    }

    @Test
    fun `integrationTest runs between the start and the stop`() {
        val project = springProject(File(dir, "app.jar"))
        val integrationTest = project.tasks.getByName("integrationTest") as org.gradle.api.tasks.testing.Test
        val start = project.tasks.getByName("startSpringApplication")
        val stop = project.tasks.getByName("stopSpringApplication")
        // Only the task graph is checked and no actions run, so `app.jar` need not exist.
        assertTrue(start in integrationTest.taskDependencies.getDependencies(integrationTest))
        assertTrue(project.tasks.getByName("bootJar") in start.taskDependencies.getDependencies(start))
        assertEquals(setOf(stop), start.finalizedBy.getDependencies(start))
        assertEquals(setOf(integrationTest), stop.mustRunAfter.getDependencies(stop))
    }

    @Test
    fun `the start waits for the startup line and the stop ends the application`() {
        val project = springProject(jar("System.out.println(\"INFO : Started Application in 0.5 seconds (JVM running for 0.9)\");"))
        project.runActions("startSpringApplication")
        // The child process is picked out by its command line containing the temporary directory,
        // which holds the jar.
        val app = ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("$dir") }.findFirst().get()
        assertTrue(app.isAlive)
        project.runActions("stopSpringApplication")
        // Throws `TimeoutException`, failing the test, if the process has not exited within 10
        // seconds.
        app.onExit().get(10, TimeUnit.SECONDS)
    }

    @Test
    fun `the start fails when the application dies or misses the waitTime a build script sets`() {
        // No jar exists yet, so the application dies at once and the start fails.
        assertStartFails(springProject(File(dir, "app.jar")))
        val project = springProject(jar("System.out.println(\"Starting Application\");"))
        // The printed line lacks the `Started Application in` form that the successful test
        // prints, so only `waitTime` ends the wait.
        File(dir, "integration.gradle").writeText("integrationTest { waitTime = 1 }")
        project.apply(mapOf("from" to "$dir/integration.gradle"))
        val started = System.nanoTime()
        assertStartFails(project)
        // Failing in under 30 seconds shows the one-second `waitTime` from the script took effect.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(30))
        // The failed start leaves the application running, so it is stopped here.
        project.runActions("stopSpringApplication")
    }
}
