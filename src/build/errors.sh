#!/bin/bash
# Lists the compile errors of the files in the pom's exclusion list, per file: builds what is in
# the build (mvn compile), then compiles the excluded files in one javac run against it.
# Prints "COUNT FILE" per failing file and the total; the messages go to target/whole-tree.err.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -ntp -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
sed -n 's#.*<exclude>\(.*\)</exclude>.*#src/main/java/\1#p' pom.xml > target/excluded.txt
rm -rf target/whole-tree && mkdir -p target/whole-tree
javac -d target/whole-tree -cp "target/classes:$(cat target/classpath.txt)" -sourcepath target/whole-tree \
  --release 17 -proc:none -implicit:none -nowarn -Xmaxerrs 100000 -encoding UTF-8 \
  @target/excluded.txt > target/whole-tree.err 2>&1 || true
# A file that shows no error in the one big run (javac stops some files early) is compiled alone.
for f in $(cat target/excluded.txt); do
  grep -q "^$f:" target/whole-tree.err && continue
  javac -d target/whole-tree -cp "target/classes:$(cat target/classpath.txt)" --release 17 -proc:none \
    -implicit:none -nowarn -Xmaxerrs 100000 -encoding UTF-8 "$f" >> target/whole-tree.err 2>&1 || true
done
grep -oE '^src/[^ ]+\.java:[0-9]+: error' target/whole-tree.err | sed 's/:[0-9]*: error//' | sort | uniq -c | sort -rn
for f in $(cat target/excluded.txt); do grep -q "^$f:" target/whole-tree.err || echo "      0 $f (no error: compiles)"; done
echo "files in the exclusion list: $(wc -l < target/excluded.txt); errors: $(grep -c ': error' target/whole-tree.err || true)"
