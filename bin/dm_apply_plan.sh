#!/bin/sh
# dm_apply_plan: runs com.telrator.cmdline.serverutil.DeploymentUtilCommand; INSTALL_DIR defaults to the current folder.
INSTALL_DIR="${INSTALL_DIR:-$(pwd)}"
TOOLS_DIR="$(cd "$(dirname "$0")/.." && pwd)"
exec java -cp "$TOOLS_DIR/target/cmdline-tools.jar:$TOOLS_DIR/target/lib/*" -Dapps.install.dir="$INSTALL_DIR" -Dconf.install.dir="$INSTALL_DIR/conf" com.telrator.cmdline.serverutil.DeploymentUtilCommand "$@"
