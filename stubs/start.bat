#!/bin/sh
# Stand-in for start.bat, the launcher that MAS_KickStart.Launch runs to open a browser on the
# WebMaster's page: it opens nothing and only appends "start.bat <url>" to host.log in the working
# directory.
echo "start.bat $1" >> host.log
