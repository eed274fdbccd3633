package com.evlevo.ourgame.save
