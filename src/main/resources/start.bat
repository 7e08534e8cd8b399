start "" %1
