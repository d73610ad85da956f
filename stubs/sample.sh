#!/bin/bash
# Stand-in for a portal installation: builds a small sample one from plain files
# in the folder $1 (tomcat/webapps/ROOT with portal-impl.jar of build 6130,
# tomcat/lib/ext/portal-service.jar, a hook, an ext and a portlet plugin), a
# source tree of the same build in $1/source, and sample patches in $1/patches.
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

put() { mkdir -p "$(dirname "$work/$1")"; printf '%s\n' "$2" > "$work/$1"; }
# pack <folder under $work> <archive>: zips the folder's contents
pack() { mkdir -p "$(dirname "$2")"; rm -f "$2"; jar cfM "$2" -C "$work/$1" .; }

webapps=$dir/tomcat/webapps

put jar/impl/META-INF/MANIFEST.MF 'Build-Number: 6130'
put jar/impl/com/liferay/portal/util/PortalImpl.class 'PortalImpl 6130'
pack jar/impl "$webapps/ROOT/WEB-INF/lib/portal-impl.jar"
put jar/util/com/liferay/util/Util.class 'Util 6130'
pack jar/util "$webapps/ROOT/WEB-INF/lib/util-java.jar"
put jar/service/com/liferay/portal/kernel/util/ReleaseInfo.class 'ReleaseInfo 6130'
pack jar/service "$dir/tomcat/lib/ext/portal-service.jar"
mkdir -p "$webapps/ROOT/html/portlet/login"
printf '%s\n' '<p>login</p>' > "$webapps/ROOT/html/portlet/login/login.jsp"

for plugin in sample-hook sample-ext sample-portlet; do
	mkdir -p "$webapps/$plugin/META-INF"
	printf '%s\n' 'Implementation-Version: 1.0.0' > "$webapps/$plugin/META-INF/MANIFEST.MF"
done
mkdir -p "$webapps/sample-hook/WEB-INF/classes/META-INF/custom_jsps/html/portlet/login"
printf '%s\n' '<p>custom login</p>' > "$webapps/sample-hook/WEB-INF/classes/META-INF/custom_jsps/html/portlet/login/login.jsp"
put jar/ext/com/liferay/portal/util/PortalImpl.class 'PortalImpl ext'
pack jar/ext "$webapps/sample-ext/WEB-INF/ext-impl/ext-impl.jar"
mkdir -p "$webapps/sample-portlet/WEB-INF/lib"
cp "$webapps/ROOT/WEB-INF/lib/util-java.jar" "$webapps/sample-portlet/WEB-INF/lib/"

mkdir -p "$dir/source/portal-impl/src/com/liferay/portal/util" "$dir/source/portal-web/docroot/html/portlet/login"
printf '%s\n' 'build.number=6130' > "$dir/source/release.properties"
printf '%s\n' 'class PortalImpl {}' > "$dir/source/portal-impl/src/com/liferay/portal/util/PortalImpl.java"
printf '%s\n' '<p>login</p>' > "$dir/source/portal-web/docroot/html/portlet/login/login.jsp"

put p1/patch.properties 'id=fix-1
base.version=6130
built.for=6130
description=Login and portal fixes
fixed.issues=LPS-1,LPS-2'
put p1/war/WEB-INF/lib/portal-impl.jar/com/liferay/portal/util/PortalImpl.class 'PortalImpl 6130 fix-1'
put p1/war/html/portlet/login/login.jsp '<p>login, fixed</p>'
put p1/war/html/portlet/login/help.jsp '<p>help</p>'
put p1/global/portal-service.jar/com/liferay/portal/kernel/util/ReleaseInfo.class 'ReleaseInfo 6130 fix-1'
put p1/src/portal-impl/src/com/liferay/portal/util/PortalImpl.java 'class PortalImpl { /* fix-1 */ }'
put p1/src/portal-web/docroot/html/portlet/login/login.jsp '<p>login, fixed</p>'
put p1/diff/portal-web/docroot/html/portlet/login/login.jsp.diff '-<p>login</p>
+<p>login, fixed</p>'
put p1/indexes/add.indexes.sql 'create index IX_LOGIN on User_ (screenName);'
pack p1 "$dir/patches/patch-1-6130.zip"

put p2/patch.properties 'id=fix-2
base.version=6130
built.for=6130
description=Utility fix
fixed.issues=LPS-3'
put p2/war/WEB-INF/lib/util-java.jar/com/liferay/util/Util.class 'Util 6130 fix-2'
put p2/src/util-java/src/com/liferay/util/Util.java 'class Util { /* fix-2 */ }'
put p2/properties/portal.properties 'util.enabled=true'
pack p2 "$dir/patches/patch-2-6130.zip"

put sp/patch.properties 'id=sp1
base.version=6130
version=6210
built.for=6130
description=Service pack 1
fixed.issues=LPS-1,LPS-2,LPS-10
superseded=fix-1'
put sp/war/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF 'Build-Number: 6210'
put sp/war/WEB-INF/lib/portal-impl.jar/com/liferay/portal/util/PortalImpl.class 'PortalImpl 6210'
put sp/src/portal-impl/src/com/liferay/portal/util/PortalImpl.java 'class PortalImpl { /* 6210 */ }'
put sp/src/release.properties 'build.number=6210'
pack sp "$dir/patches/sp1-6130.zip"

put p3/patch.properties 'id=fix-2
base.version=6210
built.for=6210
description=Utility fix
fixed.issues=LPS-3'
put p3/war/WEB-INF/lib/util-java.jar/com/liferay/util/Util.class 'Util 6210 fix-2'
put p3/src/util-java/src/com/liferay/util/Util.java 'class Util { /* fix-2 for 6210 */ }'
pack p3 "$dir/patches/patch-2-6210.zip"

echo "Sample installation: $dir/tomcat; source tree: $dir/source; patches: $dir/patches"
