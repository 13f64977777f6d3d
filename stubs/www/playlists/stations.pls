[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream
Title1=Local radio (PLS)
File2=/files/chime.wav
Title2=Chime (PLS)
Version=2
