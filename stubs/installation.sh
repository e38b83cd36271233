#!/bin/sh
# Stand-in for an installed application to update (usage: stubs/installation.sh DIR), laid out as
# ../shared/GAPS.md says, with the module jar made from the compiled target/classes.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
dir=$1
module="$dir/modules/jreupdater"
mkdir -p "$dir/jre" "$module/2.0" "$dir/.i4j-files/.install4j"
echo "old jre" > "$dir/jre/release"
echo '<module current="1.0" updating="2.0"/>' > "$module/index.xml"
jar cf "$module/2.0/jreupdater.jar" -C "$stubs/../target/classes" .
echo "updated by install4j files" > "$dir/.i4j-files/.install4j/i4jparams.conf"
jar cfM "$module/2.0/install4j_linux.jar" -C "$dir/.i4j-files" .
rm -r "$dir/.i4j-files"
echo "launcher 1.0" > "$dir/launcher.jar"
echo "launcher 2.0" > "$dir/launcher.jar.new"
cp "$stubs/launcher" "$dir/launcher"
chmod +x "$dir/launcher"
