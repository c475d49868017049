#!/bin/sh
# Starts the program: the Equinox launcher and framework gathered by `mvn package` launch the
# application ElneRex.application with the program's bundle and every bundle under target/bundles;
# the launcher stops the framework and the JVM when the application returns.
cd "$(dirname "$0")/target" || exit 1
framework=$(ls bundles/org.eclipse.osgi-[0-9]*.jar)
launcher=$(ls bundles/org.eclipse.equinox.launcher-[0-9]*.jar)
bundles=""
for b in ElneRex-*.jar bundles/*.jar; do
	case "$b" in
	"$framework"|"$launcher") continue ;;
	bundles/org.eclipse.core.runtime-[0-9]*|bundles/org.apache.felix.scr-*) start="@start" ;;
	*) start="" ;;
	esac
	bundles="$bundles,reference:file:$PWD/$b$start"
done
# commons-jxpath imports these packages, which it only probes for.
exec java -Dosgi.framework="file:$PWD/$framework" -Dosgi.bundles="${bundles#,}" \
	-Dorg.osgi.framework.system.packages.extra=javax.servlet,javax.servlet.http,javax.servlet.jsp,org.apache.commons.beanutils,org.jdom,org.jdom.input \
	-jar "$launcher" -clean -configuration "$PWD/configuration" -data "$PWD/workspace" \
	-application ElneRex.application -consoleLog "$@"
