/*
 * Stand-in for the root scroll server "eventor" (a device part, not served by any registry), built
 * as "eventor-pie", the name NativeServerHelper copies from the app's native library folder. NativeServerHelper
 * runs it with su, its stdin and stdout piped through JniStdio to the automaticscroll engine. It
 * answers every command line ("hello", "prefs ...", "scroll <seq> <action>", "stop") with
 * "ok <command>" once done, and exits when its input closes. No touch events are injected here.
 */
#include <stdio.h>
#include <string.h>

int main(void)
{
    char line[1024];

    while (fgets(line, sizeof line, stdin) != NULL) {
        line[strcspn(line, "\n")] = '\0';
        printf("ok %s\n", line);
        fflush(stdout);
    }
    return 0;
}
